package com.lorroto.android.ui.social

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lorroto.android.AppModel
import com.lorroto.core.BodyGender
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Exercise
import com.lorroto.core.social.APISocialService
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Debounce in milliseconds for shared sync: collectLatest cancels a pending delay whenever new
 * data arrives, so syncShared runs only after 800 ms without a change.
 */
private const val SYNC_DEBOUNCE = 800L

private const val PREFS = "lorroto.social"

private const val ACCOUNT_FILE = "social-account.json"

internal val models = WeakHashMap<AppModel, SocialModel>()

@Volatile
private var auth: EntraNativeAuth? = null

/**
 * Double-checked locking: the volatile read skips the lock once set, and the re-check inside the
 * lock ensures only one EntraNativeAuth is built; it keeps the application context, not the
 * caller's.
 */
fun entraAuth(context: Context): EntraNativeAuth =
    auth ?: synchronized(models) {
        auth ?: EntraNativeAuth(context.applicationContext).also { auth = it }
    }

/**
 * Lookup and creation happen under the same lock that the completion handler uses for removal.
 */
val AppModel.social get() = synchronized(models) { models.getOrPut(this) { createSocial(this) } }

private fun createSocial(model: AppModel): SocialModel {
    val application = model.application
    // A test hook service takes precedence; otherwise the API service is used, with its account
    // cache kept in noBackupFilesDir.
    val service = SocialTestHooks.service?.invoke(application) { id -> model.library[id] }
        ?: APISocialService(
            SocialTestHooks.baseUrl,
            entraAuth(application),
            FileAccountCache(File(application.noBackupFilesDir, ACCOUNT_FILE)),
        )

    val socialModel = SocialModel(
        service = service,
        prefs = SharedSocialPrefs(application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)),
        scope = model.viewModelScope,
        host = object : SocialModel.Host {
            override val workouts: List<CompletedWorkout>? get() = model.data.value?.workouts
            override val library: (String) -> Exercise? get() = model.library.lookup
            // Falls back to 0.25 while data or settings are not yet loaded.
            override val warmupFactor: Double get() = model.data.value?.settings?.warmupFactor ?: 0.25
            override val bodyGender: String?
                get() = when (model.data.value?.settings?.bodyGender) {
                    BodyGender.FEMALE -> "female"
                    null -> null
                    else -> "male"
                }
        },
    )
    // Keep shared state in sync with the user's logged workouts (debounced) and gender.
    model.viewModelScope.launch {
        // Pairing workouts with warmupFactor means a change to either one triggers a sync, while a
        // change only to body gender does not.
        model.data.filterNotNull()
            .map { it.workouts to it.settings.warmupFactor }
            .distinctUntilChanged()
            .collectLatest { delay(SYNC_DEBOUNCE); socialModel.syncShared() }
    }
    model.viewModelScope.launch {
        // Gender changes sync right away, with no debounce, in a separate collector.
        model.data.filterNotNull().map { it.settings.bodyGender }.distinctUntilChanged()
            .collect { socialModel.syncBodyGender() }
    }
    // The cached value holds its key strongly, so the entry is dropped when the AppModel's scope ends.
    model.viewModelScope.coroutineContext[Job]?.invokeOnCompletion {
        synchronized(models) { models.remove(model) }
    }
    return socialModel
}
