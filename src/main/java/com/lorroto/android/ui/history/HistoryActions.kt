/*
 * Extension functions on AppModel change stored workouts, routines and body measurements by
 * passing update a transform that copies the current StoredData, sometimes wrapping the caller's
 * onSaved so social or health hooks run first. Read-only helpers compute measurement history,
 * muscles, volume and titles through the library lookup. The remaining composables are shared
 * pieces for history screens: a process-wide preferences holder, a coloured delta label, icon
 * labels, set badges, a full-screen dialog and a confirmation dialog.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lorroto.android.AppModel
import com.lorroto.android.number
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyRecords
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryEditing
import com.lorroto.core.MeasurementSite
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WeekStats
import com.lorroto.core.WorkoutTitle

import kotlin.math.abs

// ── Convenience mutators that also notify the social / health hooks ───────────

fun zone(): java.time.ZoneId = java.time.ZoneId.systemDefault()

/**
 * The onSaved path first notifies SocialHooks with the edited workout and no deleted id, then runs
 * the caller's callback.
 */
fun AppModel.saveEditedWorkout(workout: CompletedWorkout, onSaved: () -> Unit = {}) = update(
    onSaved = {
        com.lorroto.android.ui.social.SocialHooks.workoutChanged(this, workout = workout, deletedId = null); onSaved()
    },
) { it.copy(workouts = HistoryEditing.saveWorkout(it.workouts, workout)) }

/**
 * Storage is the same as in saveEditedWorkout, but the onSaved path reports to HealthHooks rather
 * than SocialHooks, so logging and editing reach different hooks.
 */
fun AppModel.saveLoggedWorkout(workout: CompletedWorkout, onSaved: () -> Unit = {}) = update(
    onSaved = {
        com.lorroto.android.ui.settings.HealthHooks.workoutSaved(this, workout); onSaved()
    },
) { it.copy(workouts = HistoryEditing.saveWorkout(it.workouts, workout)) }

/**
 * Drops every workout with this id. The hook callback does not check that anything was removed, so
 * an unknown id is still reported as deleted.
 */
fun AppModel.deleteWorkout(id: String) = update(
    onSaved = {
        com.lorroto.android.ui.social.SocialHooks.workoutChanged(this, workout = null, deletedId = id)
    },
) { it.copy(workouts = it.workouts.filterNot { w -> w.id == id }) }

fun AppModel.saveRoutine(routine: Routine, onSaved: () -> Unit = {}) {
    // Timestamp taken at call time, before the update runs.
    val savedAt = now()
    update(onSaved) {
        it.copy(routines = HistoryEditing.saveRoutine(it.routines, routine, savedAt))
    }
}

/**
 * The routine list change is left entirely to HistoryEditing.replaceRoutine, and no timestamp is
 * passed, unlike saveRoutine.
 */
fun AppModel.replaceRoutine(existing: Routine, with: Routine, onSaved: () -> Unit = {}) = update(onSaved) {
    it.copy(routines = HistoryEditing.replaceRoutine(it.routines, existing, with))
}

fun AppModel.addMeasurements(measurements: List<BodyMeasurement>, onSaved: () -> Unit = {}) {
    // Returns before update on an empty list, so onSaved is never called in that case.
    if (measurements.isEmpty()) return
    // Appends without checking ids, so entries already present or repeated in the input are kept
    // as they are.
    update(onSaved) { it.copy(measurements = it.measurements + measurements) }
}

/** Apply a [BodyRecords.Edit]. */
fun AppModel.updateMeasurements(edit: BodyRecords.Edit, onSaved: () -> Unit = {}) =
    update(onSaved) { it.copy(measurements = BodyRecords.apply(it.measurements, edit)) }

fun AppModel.deleteMeasurements(ids: Collection<String>, onSaved: () -> Unit = {}) {
    // Builds the set once so each check inside filterNot is a hash lookup, and repeated ids in the
    // input collapse.
    val s = ids.toSet()
    update(onSaved) { it.copy(measurements = it.measurements.filterNot { m -> m.id in s }) }
}

// ── Derived views over the live store ─────────────────────────────────────────

fun StoredData.history(site: MeasurementSite) = BodyRecords.history(measurements, site)

/**
 * warmupFactor is forwarded unchanged to WeekStats.muscles together with the library lookup.
 */
fun AppModel.muscles(workout: CompletedWorkout, warmupFactor: Double) =
    WeekStats.muscles(workout, library.lookup, warmupFactor)

/**
 * Volume and title both depend on library.lookup, so they follow the library's current contents.
 */
fun AppModel.volume(workout: CompletedWorkout) = workout.volume(library.lookup)

fun AppModel.title(workout: CompletedWorkout) = WorkoutTitle.make(workout, library.lookup)

// ── Shared visual primitives ──────────────────────────────────────────────────

// Cached per process so all compositions share one instance.
private var prefsCache: HistoryPrefs? = null

/**
 * Uses the application context so the cached instance holds no activity. After the first call,
 * every caller gets the same HistoryPrefs, and remember avoids reading the cache again on
 * recomposition.
 */
@Composable
fun rememberHistoryPrefs(): HistoryPrefs {
    val context = LocalContext.current.applicationContext
    return remember { prefsCache ?: HistoryPrefs(context).also { prefsCache = it } }
}

@Composable
fun DeltaText(
    delta: Double,
    lowerIsBetter: Boolean,
    modifier: Modifier = Modifier,
) {
    // Positive, negative and zero deltas get an up arrow, a down arrow and a bullet. The number
    // shown is always the magnitude.
    val sign = when {
        delta > 0 -> "▲"
        delta < 0 -> "▼"
        else -> "•"
    }
    val mag = number(abs(delta))
    // Improved when the sign matches the preferred direction: delta -2 with lowerIsBetter true
    // gives true == true, and delta 3 with lowerIsBetter false gives false == false.
    val improved = (delta < 0) == lowerIsBetter
    val style = Gb.number(MaterialTheme.typography.labelMedium)
        .copy(fontWeight = FontWeight.SemiBold)
    // Zero is checked first so a delta of 0.0 is neutral rather than counted as improved or worse.
    val color = when {
        delta == 0.0 -> MaterialTheme.colorScheme.onSurfaceVariant
        improved -> accentText()
        else -> Gb.warmupContent()
    }
    androidx.compose.material3.Text(
        text = "$sign $mag",
        color = color,
        style = style,
        modifier = modifier,
    )
}

@Composable
fun accentText() = MaterialTheme.colorScheme.primary

@Composable
fun CompactLabel(
    icon: ImageVector,
    text: String,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The 13dp icon and 4dp gap keep the label on one compact line. maxLines = 1 truncates long
    // text rather than wrapping it.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        androidx.compose.material3.Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = color,
        )
        androidx.compose.material3.Text(
            text = text,
            color = color,
            maxLines = 1,
            style = Gb.number(MaterialTheme.typography.labelMedium)
                .copy(fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Warm-up sets get the warmup colour at 16% alpha with matching content colour. Height is fixed at
 * 26dp, while width can grow for longer labels.
 */
@Composable
fun SetBadge(text: String, warmup: Boolean, modifier: Modifier = Modifier, width: Dp = 32.dp) {
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = if (warmup) Gb.warmup.copy(alpha = 0.16f) else Gb.card2(),
        contentColor = if (warmup) Gb.warmupContent() else MaterialTheme.colorScheme.onSurface,
    ) {
        Box(Modifier.size(width = width, height = 26.dp), contentAlignment = Alignment.Center) {
            androidx.compose.material3.Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Full-screen modal whose content sits on the background colour. */
@Composable
fun FullScreenDialog(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen, and
    // decorFitsSystemWindows = false lets content extend under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            content()
        }
    }
}

@Composable
fun ConfirmDialog(
    title: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
) {
    // A null message passes null for text, so no body is shown. Confirm runs onConfirm and then
    // onDismiss, so callers need not close the dialog themselves. The confirm button uses the
    // error colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { androidx.compose.material3.Text(title) },
        text = message?.let { { androidx.compose.material3.Text(it) } },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(); onDismiss() },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { androidx.compose.material3.Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { androidx.compose.material3.Text("Cancel") } },
    )
}
