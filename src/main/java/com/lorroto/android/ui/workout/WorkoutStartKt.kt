package com.lorroto.android.ui.workout

import androidx.lifecycle.viewModelScope

import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Start a workout for [routine], or reopen the active one if one is already in progress. The
 * session is built off the main thread, then committed; [onStarted] runs once the commit succeeds.
 */
fun AppModel.startWorkout(routine: Routine, onStarted: () -> Unit) =
    begin(onStarted) { WorkoutController.start(it, routine, library.lookup, now()) }

/** Start an empty workout, or reopen the active one. */
fun AppModel.startEmptyWorkout(onStarted: () -> Unit) =
    begin(onStarted) { WorkoutController.startEmpty(it, now()) }

private fun AppModel.begin(onStarted: () -> Unit, make: (StoredData) -> WorkoutSession) {
    viewModelScope.launch {
        // Use the loaded store, awaiting it if it is still loading.
        val current = loaded()
        // Reopening skips make, so the given routine is not applied to the open session.
        if (current.active != null) {        // already open → reopen
            onStarted()
            return@launch
        }
        // make runs on Dispatchers.Default and sees only the snapshot in current.
        val draft = withContext(Dispatchers.Default) { make(current) }
        // Rechecks active inside commit, because a session may have been opened since loading. If
        // one was, the store is returned unchanged rather than replaced.
        if (commit { if (it.active == null) it.copy(active = draft) else it } != null) onStarted()
    }
}
