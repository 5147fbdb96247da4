package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.BodyGender
import com.lorroto.core.Equipment
import com.lorroto.core.Muscle
import com.lorroto.core.ProgressionSettings
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import com.lorroto.core.ai.AIPlanRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plan step of the plan-with-coach dialog: sends the answers as they stand now and shows the
 * plan's routines as a preview. An asked-for progression proposal is checked with
 * [com.lorroto.core.ai.AIPlan.ProgressionRecommendation.applying] and held for the user to confirm.
 */
internal fun aiPlanDialogPlan(
    model: AppModel,
    data: StoredData,
    unit: WeightUnit,
    scope: CoroutineScope,
    goalState: MutableState<String>,
    experienceState: MutableState<String>,
    daysState: MutableIntState,
    minutesState: MutableIntState,
    equipmentState: MutableState<Set<Equipment>>,
    focusState: MutableState<Set<Muscle>>,
    limitationsState: MutableState<Set<String>>,
    notesState: MutableState<String>,
    recommendState: MutableState<Boolean>,
    progressionState: MutableState<ProgressionSettings>,
    phaseState: MutableState<PlanPhase>,
    progressionReasonState: MutableState<String?>,
    jobState: MutableState<Job?>,
) {
    val equipment = equipmentState.value + Equipment.BODY_ONLY
    val request = AIPlanRequest(
        goal = goalState.value,
        experience = experienceState.value,
        daysPerWeek = daysState.intValue,
        minutesPerSession = minutesState.intValue,
        equipment = equipment.map { it.rawValue }.sorted(),
        focus = focusState.value.map { it.rawValue }.sorted(),
        limitations = limitationsState.value.sorted(),
        notes = notesState.value.trim().take(300).takeIf { it.isNotEmpty() },
        gender = if (data.settings.bodyGender == BodyGender.FEMALE) "female" else "male",
        // The library exercises the plan may use: built-in ones for the chosen equipment.
        knownExercises = model.exercises.filter { !it.isCustom && (it.equipment == null || it.equipment in equipment) }.map { it.id },
        recommendProgression = recommendState.value,
        weightUnit = unit.rawValue,
    )
    phaseState.value = PlanPhase.Planning
    jobState.value = scope.launch(Dispatchers.Main.immediate) {
        try {
            val plan = withContext(Dispatchers.IO) { planWithCoach(model, request) }
            val routines = withContext(Dispatchers.Default) { routinesFor(model, plan) }
            // An invalid proposal throws here, so it fails the run instead of reaching the settings.
            val proposal = plan.progression?.takeIf { request.recommendProgression }
            proposal?.let { progressionState.value = it.applying(progressionState.value, unit) }
            progressionReasonState.value = proposal?.reason
            phaseState.value = PlanPhase.Preview(plan, routines)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            phaseState.value = PlanPhase.Failed(e.aiErrorText(), e.needsSignIn())
        }
    }
}
