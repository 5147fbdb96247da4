/*
 * Runs the AI reviews and stops them. Both starters set the phase to reviewing, then launch on the
 * main dispatcher: they build the request on Default, fetch on IO, write the results into the
 * state holders, and end in a Result phase. Any failure other than cancellation becomes a Failed
 * phase. The launched Job is stored in the job holder, which lets close cancel a run still in
 * flight before it dismisses.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WeekContext
import com.lorroto.core.ai.RoutineChange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The review dialogs' start and close over their state holders, for the actions that hold them
// (StartReviewAction, StartRoutineReviewAction, RestartReviewAction, RetryReviewAction,
// CloseReviewAction, CloseRoutineReviewAction). They do what start() and close() in
// ProgressReviewDialog and RoutineReviewDialog do.

/** Cancels a running review, then dismisses. */
internal fun close(onDismiss: () -> Unit, job: MutableState<Job?>) {
    // A null job means no review was launched, so this only dismisses. Otherwise cancelling first
    // keeps a pending review from writing into the holders of a dialog that is closing.
    job.value?.cancel()
    onDismiss()
}

/** Runs a progress review; every change starts selected. */
internal fun start(
    scope: CoroutineScope,
    phase: MutableState<ProgressPhase>,
    model: AppModel,
    weeks: Int,
    data: StoredData,
    goal: MutableState<String>,
    notes: MutableState<String>,
    keys: MutableState<Map<String, String>>,
    changes: MutableState<Map<String, List<RoutineChange>>>,
    selected: MutableState<Set<String>>,
    edited: MutableState<Set<String>>,
    weights: MutableState<Map<String, Map<String, Double>>>,
    job: MutableState<Job?>,
) {
    // The phase is set before launching, so the dialog shows the reviewing state at once.
    // Main.immediate runs the coroutine's first part right away when already on the main thread.
    phase.value = ProgressPhase.Reviewing
    job.value = scope.launch(Dispatchers.Main.immediate) {
        try {
            // Goal and notes are read inside the coroutine, so the request uses their values at
            // this moment. The returned ids map each review key to a routine id and are published
            // before the network call.
            val (request, ids) = withContext(Dispatchers.Default) { buildRequest(model, weeks, data, goal.value, notes.value) }
            keys.value = ids
            val review = withContext(Dispatchers.IO) { requestReview(model, request) }
            val kept = linkedMapOf<String, List<RoutineChange>>()
            for (entry in review.routines) {
                // A key whose id matches no stored routine is dropped, including a key missing
                // from ids. The linked map keeps the review's order.
                if (data.routines.any { it.id == ids[entry.key] }) kept[entry.key] = entry.changes
            }
            changes.value = kept
            // Each change is keyed as routine key, '#' and index, so a key "a" with three changes
            // gives a#0, a#1 and a#2, all selected.
            selected.value = kept.flatMap { (key, all) -> all.indices.map { "$key#$it" } }.toSet()
            edited.value = emptySet()
            weights.value = withContext(Dispatchers.Default) { weightsFor(kept, ids, data, model) }
            phase.value = ProgressPhase.Result(review)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            phase.value = ProgressPhase.Failed(e.aiErrorText(), e.needsSignIn())
        }
    }
}

/** Runs a routine review; every change starts selected. */
internal fun routineReviewDialogStart(
    scope: CoroutineScope,
    phase: MutableState<ReviewPhase>,
    data: StoredData,
    routine: Routine,
    context: WeekContext,
    model: AppModel,
    goal: MutableState<String>,
    targetMinutes: MutableIntState,
    notes: MutableState<String>,
    weights: MutableState<Map<String, Double>>,
    changes: MutableState<List<RoutineChange>>,
    selected: MutableState<Set<Int>>,
    edited: MutableState<Set<Int>>,
    job: MutableState<Job?>,
) {
    phase.value = ReviewPhase.Reviewing
    job.value = scope.launch(Dispatchers.Main.immediate) {
        try {
            val request = withContext(Dispatchers.Default) {
                buildRequest(data, routine, context, model, goal.value, targetMinutes.intValue, notes.value)
            }
            val result = withContext(Dispatchers.IO) { fetchRoutineReview(model, request) }
            weights.value = withContext(Dispatchers.Default) { reviewWeights(model, result.changes, routine) }
            changes.value = result.changes
            // Every index starts selected, so three changes give {0, 1, 2}.
            selected.value = result.changes.indices.toSet()
            edited.value = emptySet()
            phase.value = ReviewPhase.Result(result)
        } catch (e: CancellationException) {
            // Cancellation is rethrown for the same reason as in start, so closing never shows the
            // failure phase.
            throw e
        } catch (e: Exception) {
            phase.value = ReviewPhase.Failed(e.aiErrorText(), e.needsSignIn())
        }
    }
}
