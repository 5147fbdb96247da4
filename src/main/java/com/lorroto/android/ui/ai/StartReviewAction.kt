/*
 * Bundles the coroutine scope, model, week count, stored data and the screen's state holders into
 * a no-argument callback that forwards them unchanged to start. It makes exactly the same call as
 * RestartReviewAction.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.StoredData
import com.lorroto.core.ai.RoutineChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class StartReviewAction(
    private val scope: CoroutineScope,
    private val phase: MutableState<ProgressPhase>,
    private val model: AppModel,
    private val weeks: Int,
    private val data: StoredData,
    private val goal: MutableState<String>,
    private val notes: MutableState<String>,
    private val keys: MutableState<Map<String, String>>,
    private val changes: MutableState<Map<String, List<RoutineChange>>>,
    private val selected: MutableState<Set<String>>,
    private val edited: MutableState<Set<String>>,
    private val weights: MutableState<Map<String, Map<String, Double>>>,
    private val job: MutableState<Job?>
) : () -> Unit {
    /**
     * The holders themselves are passed, so start sees the values current at tap time and can
     * write back into them.
     */
    override fun invoke() = start(scope, phase, model, weeks, data, goal, notes, keys, changes, selected, edited, weights, job)
}
