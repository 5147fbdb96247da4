/*
 * Bundles the dialog's state holders and review inputs so a no-argument call starts a review
 * through routineReviewDialogStart. Goal, minutes and notes are passed as holders, not values, so
 * later edits are not frozen when this object is built. RetryReviewAction makes the identical
 * call.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WeekContext
import com.lorroto.core.ai.RoutineChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Starts a routine review with the dialog's current state. */
internal class StartRoutineReviewAction(
    private val scope: CoroutineScope,
    private val phase: MutableState<ReviewPhase>,
    private val data: StoredData,
    private val routine: Routine,
    private val context: WeekContext,
    private val model: AppModel,
    private val goal: MutableState<String>,
    private val targetMinutes: MutableIntState,
    private val notes: MutableState<String>,
    private val weights: MutableState<Map<String, Double>>,
    private val changes: MutableState<List<RoutineChange>>,
    private val selected: MutableState<Set<Int>>,
    private val edited: MutableState<Set<Int>>,
    private val job: MutableState<Job?>,
) : () -> Unit {

    /**
     * Arguments are positional, and goal and notes are both MutableState<String>, so swapping them
     * would still compile.
     */
    override fun invoke() = routineReviewDialogStart(
        scope, phase, data, routine, context, model, goal, targetMinutes,
        notes, weights, changes, selected, edited, job,
    )
}
