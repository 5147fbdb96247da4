/*
 * Wraps the plan dialog's inputs in a zero-argument callback that, on every invocation, forwards
 * the model, stored data, weight unit, coroutine scope and all of the dialog's state holders to
 * aiPlanDialogPlan. Only the state holders are captured, not their values, so each call sees
 * whatever the dialog holds at that moment rather than at construction.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.Equipment
import com.lorroto.core.Muscle
import com.lorroto.core.ProgressionSettings
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// MARK: - Plan action
internal class PlanDialogAction3(private val model: AppModel, private val data: StoredData, private val unit: WeightUnit, private val scope: CoroutineScope, private val goalState: MutableState<String>, private val experienceState: MutableState<String>, private val daysState: MutableIntState, private val minutesState: MutableIntState, private val equipmentState: MutableState<Set<Equipment>>, private val focusState: MutableState<Set<Muscle>>, private val limitationsState: MutableState<Set<String>>, private val notesState: MutableState<String>, private val recommendState: MutableState<Boolean>, private val progressionState: MutableState<ProgressionSettings>, private val phaseState: MutableState<PlanPhase>, private val progressionReasonState: MutableState<String?>, private val jobState: MutableState<Job?>) : Function0<Unit> {
    override fun invoke() {
        // All seventeen arguments are passed by name, so same-typed holders such as goalState,
        // experienceState and notesState cannot be swapped by parameter position.
        aiPlanDialogPlan(model = model, data = data, unit = unit, scope = scope, goalState = goalState, experienceState = experienceState, daysState = daysState, minutesState = minutesState, equipmentState = equipmentState, focusState = focusState, limitationsState = limitationsState, notesState = notesState, recommendState = recommendState, progressionState = progressionState, phaseState = phaseState, progressionReasonState = progressionReasonState, jobState = jobState)
        return Unit
    }
}
