package com.lorroto.android.ui.workout

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lorroto.android.AppModel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The workout's side effects, composed once in the shell: the tick loop while a workout is open
 * and the app visible, haptics for completed sets and blocks, the rest-over vibration, the
 * notification kept in step with the store, the notification permission asked when a workout
 * opens, and the app's visibility for the alarms.
 */
@Composable
fun WorkoutEffects(model: AppModel) {
    val context = LocalContext.current
    val app = context.applicationContext
    val haptics = LocalHapticFeedback.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val activeId = model.data.collectAsStateWithLifecycle().value?.active?.id

    if (activeId != null) {
        LaunchedEffect(activeId, lifecycle) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { runWorkoutTicker(model) }
        }
    }
    // The counters replay their current value on collection; only later bumps are events.
    LaunchedEffect(model) {
        launch { model.workoutUi.setCompleted.drop(1).collect(HapticConfirmCollector(haptics)) }
        launch { model.workoutUi.blockCompleted.drop(1).collect(HapticLongPressCollector(haptics)) }
        launch { model.workoutUi.restEnded.drop(1).collect(RestOverVibrationCollector(app)) }
        model.data.filterNotNull().collect { syncWorkoutNotifications(app, it, model) }
    }

    // A grant posts the card at once instead of at the next change.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        model.data.value?.let { syncWorkoutNotifications(app, it, model) }
    }
    LaunchedEffect(activeId) {
        if (activeId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    WorkoutNotifications.appVisible = true
                    // The app is back in front: a rest-over notice in the shade is stale.
                    WorkoutNotifications.dismissRestOver(app)
                }
                Lifecycle.Event.ON_STOP -> WorkoutNotifications.appVisible = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        WorkoutEffectsDisposable(lifecycle, observer)
    }
}

/** The rest-over buzz: two short pulses and a longer one. */
fun vibrateRestOver(context: Context) {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
    }
    vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 120, 200, 120, 400), -1))
}
