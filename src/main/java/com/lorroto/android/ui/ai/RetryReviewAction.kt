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

/** Starts the routine review again with the dialog's current state. */
internal class RetryReviewAction(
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
     * Same call as StartRoutineReviewAction, with the same holders, so a retry reads the current goal,
     * minutes and notes. Goal and notes share a type, so order matters.
     */
    override fun invoke() = routineReviewDialogStart(
        scope, phase, data, routine, context, model, goal, targetMinutes,
        notes, weights, changes, selected, edited, job,
    )
}
