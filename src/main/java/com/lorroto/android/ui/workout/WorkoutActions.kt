/*
 * Turns workout screen actions into changes to the stored app data and into short-lived UI
 * feedback. Most actions pass a core session transform to workoutStep or workoutEdit. These run it
 * on the active session inside update, write back a copied StoredData only when the session
 * differs, and route the step's events to counters and toasts once the update completes. Counters,
 * toast text and the toast's clearing job live in one WorkoutUiState per AppModel, created lazily.
 * Finishing and discarding go through update directly and clear workout notifications afterwards.
 */
package com.lorroto.android.ui.workout

import androidx.lifecycle.viewModelScope
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.settings.HealthHooks
import com.lorroto.android.ui.social.SocialHooks
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.SetTarget
import com.lorroto.core.SetType
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutEvent
import com.lorroto.core.WorkoutPhase
import com.lorroto.core.WorkoutSession
import com.lorroto.core.WorkoutStep
import com.lorroto.core.addSet
import com.lorroto.core.applyEaseIn
import com.lorroto.core.applySuggestion
import com.lorroto.core.applyToRemaining
import com.lorroto.core.dismissUpNext
import com.lorroto.core.makeSuperset
import com.lorroto.core.removeExercise
import com.lorroto.core.removeFromSuperset
import com.lorroto.core.removeSet
import com.lorroto.core.setRest
import com.lorroto.core.splitSuperset
import com.lorroto.core.tick
import com.lorroto.core.updateActual
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant

// Transient workout UI state (toast/effects), expressed as AppModel extensions
// over the `workoutUi` bag.

// Keyed weakly by the model so transient workout state follows its AppModel's
// lifetime without retaining it.
private val uiStates = java.util.WeakHashMap<AppModel, WorkoutUiState>()
/**
 * The map is not thread-safe, so lookup and lazy creation share one lock; each model gets exactly
 * one WorkoutUiState on first access.
 */
val AppModel.workoutUi: WorkoutUiState get() = synchronized(uiStates) { uiStates.getOrPut(this) { WorkoutUiState() } }

/**
 * Helper: apply a step to the active workout, persist via `update`, and signal the
 * step's events once the update is done.
 */
fun AppModel.workoutStep(step: (WorkoutSession, StoredData, Instant) -> WorkoutStep) {
        // Filled inside the update transform so the completion callback can read it; with no
        // active session it stays empty and no events are handled.
        var events: List<WorkoutEvent> = emptyList()
        update({ handleEvents(events) }) { d ->
            val s = d.active ?: return@update d
            val now = now()
            val result = step(s, d, now)
            events = result.events
            // Compared by equality, so a step that yields an equal session keeps the same
            // StoredData, but its events are still delivered.
            if (result.session != s) {
                d.copy(active = result.session)
            } else d
        }
    }

/** Helper: apply an edit that emits no events to the active workout. */
fun AppModel.workoutEdit(edit: (WorkoutSession, StoredData, Instant) -> WorkoutSession) {
        // The empty event list makes the completion callback a no-op for plain edits.
        workoutStep { s, d, now -> WorkoutStep(edit(s, d, now), emptyList()) }
    }

/**
 * Counters are incremented rather than set, so two SetCompleted events in one step raise
 * setCompleted by 2. A skipped rest does not count, and unlisted event types are ignored.
 */
private fun AppModel.handleEvents(events: List<WorkoutEvent>) {
        for (e in events) {
            when (e) {
                is WorkoutEvent.SetCompleted -> workoutUi.setCompleted.value += 1
                is WorkoutEvent.RestEnded -> if (!e.skipped) workoutUi.restEnded.value += 1
                is WorkoutEvent.SupersetAdvanced ->
                    showWorkoutToast(string(R.string.superset_to_x, name(e.exerciseId)))
                is WorkoutEvent.BlockCompleted -> workoutUi.blockCompleted.value += 1
                else -> {}
            }
        }
    }

fun AppModel.showWorkoutToast(text: String) {
        workoutUi.toast.value = text
        // Cancelling the previous job stops an older delay from clearing a newer toast: "A" at 0
        // ms then "B" at 1000 ms leaves "B" visible until 2800 ms.
        workoutUi.toastJob?.cancel()
        workoutUi.toastJob = viewModelScope.launch {
            delay(1800)
            // The text check leaves the toast alone if something else replaced it during the
            // delay.
            if (workoutUi.toast.value == text) workoutUi.toast.value = null
        }
    }

fun AppModel.primaryAction(intent: WorkoutController.PrimaryIntent?) {
        // A null intent means there is no primary action, so nothing is updated.
        val i = intent ?: return
        workoutStep { s, _, now -> WorkoutController.primaryAction(s, i, library.lookup, now) }
    }

fun AppModel.toggleSet(setId: String, wasCompleted: Boolean) {
        workoutStep { s, _, now -> WorkoutController.toggleSet(s, setId, wasCompleted, now) }
    }

fun AppModel.adjustTimer(seconds: Double, timerStartedAt: Instant) {
        workoutStep { s, _, now -> WorkoutController.adjustTimer(s, seconds, timerStartedAt, now) }
    }

fun AppModel.skipRest(restStartedAt: Instant) {
        workoutStep { s, _, now -> WorkoutController.skipRest(s, restStartedAt, now) }
    }

fun requestSwitch(model: AppModel, fromBlockId: String?) {
        model.workoutStep { s, _, now -> WorkoutController.requestSwitch(s, fromBlockId, now) }
    }

fun AppModel.dismissUpNext() {
        // Returning the same session when nothing is queued avoids a write.
        workoutEdit { s, _, now -> if (s.upNext != null) s.dismissUpNext(now) else s }
    }

fun AppModel.switchTo(blockId: String, fromBlockId: String?) {
        workoutStep { s, _, now -> WorkoutController.switchTo(s, blockId, fromBlockId, now) }
    }

fun AppModel.tickWorkout() {
        val data = data.value ?: return
        val s = data.active ?: return
        // Ticks are ignored during the Lifting phase.
        if (s.phase == WorkoutPhase.Lifting) return
        val now = now()
        // A trial tick on the current snapshot decides whether to update at all. Session changes
        // from a tick are only stored when it emits events, and then the tick is rerun on the
        // fresh session with a fresh time.
        if (s.tick(now).events.isNotEmpty()) {
            workoutStep { s2, _, n -> s2.tick(n) }
        }
    }

fun AppModel.updateSet(setId: String, weight: Double? = null, reps: Int? = null, duration: Double? = null, type: SetType? = null) {
        // The applyToRemainingSets setting is read from the same StoredData being updated, so it
        // matches the data at write time.
        workoutEdit { s, d, now ->
            WorkoutController.update(
                s, setId, weight, reps, duration, type, d.settings.applyToRemainingSets, now
            )
        }
    }

fun AppModel.updateActual(setId: String, values: SetTarget) {
        workoutEdit { s, d, now ->
            val target = s.blocks.asSequence().flatMap { it.allSets.asSequence() }
                .firstOrNull { it.id == setId }?.actual
            var s2 = s.updateActual(setId, values, now)
            if (d.settings.applyToRemainingSets && target != null) {
                s2 = s2.applyToRemaining(setId, target, now)
            }
            s2
        }
    }

fun AppModel.addSet(sessionExerciseId: String) {
        // Only the session from addSet's result is kept.
        workoutEdit { s, _, now -> s.addSet(sessionExerciseId, at = now).session }
    }

fun AppModel.removeSet(setId: String) {
        workoutEdit { s, _, now -> s.removeSet(setId, now) }
    }

fun AppModel.removeExercise(sessionExerciseId: String) {
        workoutEdit { s, _, now -> s.removeExercise(sessionExerciseId, now) }
    }

fun AppModel.addExercises(ids: List<String>) {
        // An empty list skips the update entirely.
        if (ids.isEmpty()) return
        workoutEdit { s, d, now -> WorkoutController.addExercises(d, s, ids, now) }
    }

fun AppModel.replaceExercise(sessionExerciseId: String, with: String) {
        workoutEdit { s, d, now -> WorkoutController.replaceExercise(d, s, sessionExerciseId, with, now) }
    }

fun AppModel.makeSuperset(blockIds: List<String>) {
        workoutEdit { s, _, now -> s.makeSuperset(blockIds, now) }
    }

fun AppModel.splitSuperset(blockId: String) {
        workoutEdit { s, _, now -> s.splitSuperset(blockId, now) }
    }

fun AppModel.removeFromSuperset(sessionExerciseId: String) {
        // The exercise is read from the current snapshot before the edit so its exerciseId is
        // still at hand for the toast.
        val moved = data.value?.active?.blocks?.asSequence()
            ?.flatMap { it.exercises.asSequence() }
            ?.firstOrNull { it.id == sessionExerciseId }
        workoutEdit { s2, _, now -> s2.removeFromSuperset(sessionExerciseId, now).session }
        // The toast depends only on the snapshot lookup, not on what removeFromSuperset returned.
        moved?.let { showWorkoutToast(string(R.string.x_moved_to_later, name(it.exerciseId))) }
    }

fun AppModel.setRest(seconds: Int, sessionExerciseId: String) {
        workoutEdit { s, _, now -> s.setRest(seconds, sessionExerciseId, now) }
    }

fun AppModel.setExerciseNote(text: String, exerciseId: String) {
        // Goes through update rather than workoutEdit, so it runs on the whole StoredData without
        // the active-session check; the note is trimmed first.
        update { d -> WorkoutController.setNote(d, text.trim(), exerciseId) }
    }

// ---- Warm-up ease-in ----

/** Apply the ease-in warm-up sets to the active workout. */
fun AppModel.useEaseIn() {
        // The warm-up edit takes no timestamp.
        workoutEdit { s, _, _ -> s.applyEaseIn() }
    }

/** Undo the ease-in warm-up; the session stays as it is when there is nothing to undo. */
fun AppModel.undoEaseIn() {
        // undoEaseIn works from the whole StoredData; a null result keeps the session as it is.
        workoutEdit { s, d, now ->
            WorkoutController.undoEaseIn(d, library.lookup, now) ?: s
        }
    }

/** Apply the suggestion to the given session exercise. */
fun AppModel.useSuggestion(sessionExerciseId: String) {
        workoutEdit { s, _, _ -> s.applySuggestion(sessionExerciseId) }
    }

// ---- Workout ----

/**
 * Keep an already-running workout's "Ask Up Next after rest" toggle in step with Settings.
 * No-op between workouts and for unchanged values so it never churns state.
 */
fun AppModel.syncAskUpNext() {
        val d = data.value ?: return
        val active = d.active ?: return
        // The early comparison avoids scheduling an update at all. The transform then copies the
        // setting from the data it is given.
        if (active.askUpNextAfterRest != d.settings.askUpNextAfterRest) {
            workoutEdit { s, dd, _ -> s.copy(askUpNextAfterRest = dd.settings.askUpNextAfterRest) }
        }
    }

/**
 * @param share Whether the finished workout is shared.
 */
fun AppModel.finishWorkout(
        saveValues: Boolean,
        accepted: Set<String>,
        share: Boolean,
        onDone: (String?) -> Unit,
    ) {
        // Holds the completed workout produced by the update transform, for the callback below.
        var workout: CompletedWorkout? = null

        // Runs after the transform: notifications are cleared, then the hooks fire only if a
        // workout was produced. onDone is called in every case, with the workout id or null.
        update({
            // stop any live timeline. Harmless when there was none.
            WorkoutNotifications.clear(application)
            workout?.let {
                HealthHooks.workoutSaved(this, it)
                SocialHooks.workoutSaved(this, it, share)
            }
            onDone(workout?.id)
        }) { d ->
            val result = WorkoutController.finish(d, saveValues, accepted, now())
            // A null finish result leaves the data unchanged and workout null, so onDone receives
            // null.
            if (result == null) {
                d
            } else {
                workout = result.workout
                result.data
            }
        }
    }

fun AppModel.discardWorkout() {
        // Dropping the active session ends the workout without saving anything; notifications are
        // cleared once the update completes.
        update({ WorkoutNotifications.clear(application) }) { d -> d.copy(active = null) }
    }
