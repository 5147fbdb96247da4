/*
 * A step-by-step questionnaire for having the AI coach build a training plan, then previewing and
 * saving the routines it returns. AIRoutineBuilder keeps every answer in remembered state and
 * hands those states, with the phase, progression reason and job holders, to PlanDialogAction3.
 * Its result serves both as the build action on the last step and as try again after a failure.
 * The phase decides the screen: questions with back and next, a thinking view, a preview with a
 * save button, or a failure view. Saving folds each previewed routine into the loaded list under a
 * unique name, and a suggested progression reaches the settings only through a separate confirm
 * dialog.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.home.ExerciseDetailsDialog
import com.lorroto.android.ui.settings.ChoiceRow
import com.lorroto.android.ui.settings.SwitchRow
import com.lorroto.android.ui.settings.updateSettings
import com.lorroto.core.Equipment
import com.lorroto.core.Muscle
import com.lorroto.core.ProgressionSettings
import com.lorroto.core.RoutineList
import com.lorroto.core.RoutineNames
import kotlinx.coroutines.Job

/**
 * The experience ids offered on the second step. Which one starts selected comes from
 * data.guessedExperience().
 */
private val experienceLevels = listOf(
    AIOption("beginner", R.string.ai_level_beginner, R.string.ai_level_beginner_detail),
    AIOption("intermediate", R.string.ai_level_intermediate, R.string.ai_level_intermediate_detail),
    AIOption("advanced", R.string.ai_level_advanced, R.string.ai_level_advanced_detail),
)

/** The limitation ids the request sends, with their labels. */
private val limitationAreas = listOf(
    "shoulders" to R.string.ai_area_shoulders, "elbows" to R.string.ai_area_elbows, "wrists" to R.string.ai_area_wrists,
    "lower_back" to R.string.ai_area_lower_back, "hips" to R.string.ai_area_hips, "knees" to R.string.ai_area_knees,
    "neck" to R.string.ai_area_neck,
)

/** One question per step, in order. */
private val planQuestions = listOf(
    R.string.ai_q_goal, R.string.ai_q_experience, R.string.ai_q_schedule, R.string.ai_q_equipment,
    R.string.ai_q_focus, R.string.ai_q_limitations, R.string.ai_q_progression,
)

/**
 * The most muscles the focus step lets the user pick. It also sets the count in that step's plural
 * heading.
 */
private const val MAX_FOCUS = 3

/** Asks the plan questions step by step, has the coach build a plan, previews its routines and saves them. */
@Composable
fun AIRoutineBuilder(model: AppModel, onDismiss: () -> Unit) {
    // Nothing is drawn until the model's data has loaded. Returning here also skips AIScreen, so
    // no dialog shows for null data.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val resources = LocalResources.current
    // The scope is tied to this composition and passed to PlanDialogAction3. Coroutines started in
    // it are cancelled when the builder leaves the composition.
    val scope = rememberCoroutineScope()
    // The states PlanDialogAction3 takes; no goal is chosen at first.
    val goal = rememberSaveable { mutableStateOf("") }
    // Answers held with rememberSaveable survive configuration changes. The sets, progression and
    // phase use plain remember and go back to their start values when the activity is recreated.
    val experience = rememberSaveable { mutableStateOf(data.guessedExperience()) }
    val days = rememberSaveable { mutableIntStateOf(3) }
    val minutes = rememberSaveable { mutableIntStateOf(45) }
    // All equipment but BODY_ONLY starts selected, so the user only turns off what they lack.
    val equipment = remember { mutableStateOf(Equipment.entries.toSet() - Equipment.BODY_ONLY) }
    val focus = remember { mutableStateOf(emptySet<Muscle>()) }
    val limitations = remember { mutableStateOf(emptySet<String>()) }
    val notes = rememberSaveable { mutableStateOf("") }
    val recommend = rememberSaveable { mutableStateOf(false) }
    // A working copy of the saved progression settings. Edits in the confirm dialog change only
    // this copy until confirm writes it back.
    val progression = remember { mutableStateOf(data.settings.progression) }
    // The phase starts at Asking each time the builder opens. It isn't saved, but step is, so a
    // recreated screen goes back to the questions at the same step.
    val phase = remember { mutableStateOf<PlanPhase>(PlanPhase.Asking) }
    val progressionReason = remember { mutableStateOf<String?>(null) }
    // Holds the request's job so that closing can cancel it.
    val job = remember { mutableStateOf<Job?>(null) }
    // Index into planQuestions: 0 is the goal and lastIndex the progression step.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var confirmingProgression by remember { mutableStateOf(false) }
    // Id of the exercise whose details dialog is open; null keeps it hidden.
    var detailsExercise by remember { mutableStateOf<String?>(null) }
    // plan is used below as a plain click action, both for the build button and for try again.
    val plan = PlanDialogAction3(
        model, data, data.settings.weight.unit, scope, goal, experience, days, minutes, equipment, focus,
        limitations, notes, recommend, progression, phase, progressionReason, job,
    )

    // Cancels the request's job before dismissing, so its coroutine doesn't run on after the
    // dialog has gone.
    fun close() {
        job.value?.cancel()
        onDismiss()
    }

    AIScreen(
        model = model,
        title = stringResource(if (phase.value is PlanPhase.Preview) R.string.ai_plan else R.string.ai_plan_with_ai),
        onClose = ::close,
        bottom = {
            when (val current = phase.value) {
                PlanPhase.Asking -> AIBottomBar {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Back is hidden on the first step, so the next button alone takes the
                        // full width there.
                        if (step > 0) {
                            OutlinedButton({ step-- }, Modifier.weight(1f).height(52.dp).testTag("planBack"), content = ComposableSingletonsAIRoutineBuilder.backLabel)
                        }
                        // With seven questions lastIndex is 6, so steps 0 to 5 show next and step
                        // 6 shows the build button.
                        if (step < planQuestions.lastIndex) {
                            // The goal has no default, so the first step waits for one.
                            Button(
                                { step++ }, Modifier.weight(1f).height(52.dp).testTag("planNext"),
                                enabled = step > 0 || goal.value.isNotEmpty(), content = ComposableSingletonsAIRoutineBuilder.nextLabel,
                            )
                        } else {
                            // Tapping build runs plan. What the screen shows next follows from the
                            // phase it leaves in the shared state.
                            AIPrimaryButton(stringResource(R.string.ai_build_my_plan), plan, Modifier.weight(1f).testTag("planBuild"), icon = Icons.Default.AutoAwesome)
                        }
                    }
                }

                is PlanPhase.Preview -> AIBottomBar {
                    // The save label counts these routines; four routines pick the plural form for
                    // 4.
                    val routines = current.routines
                    AIPrimaryButton(
                        pluralStringResource(R.plurals.ai_save_x_routines, routines.size, routines.size),
                        onClick = {
                            // Each day is added as a new routine; only a day whose name a routine has is renamed,
                            // to a name neither the routines nor the plan's other days have.
                            model.update(onDismiss) { loaded ->
                                loaded.copy(routines = routines.fold(loaded.routines) { list, routine ->
                                    val name = RoutineNames.unique(routine.name, list + routines, excluding = routine.id)
                                    // Each routine is saved with model.now() as the time, and the
                                    // grown list carries into the next fold step. A later day's
                                    // name check therefore sees the days already added, as well as
                                    // the plan's other days.
                                    RoutineList.saving(list, routine.copy(name = name), model.now())
                                })
                            }
                        },
                        modifier = Modifier.testTag("planSave"),
                    )
                    // Going back keeps every answer and the current step, so the user returns to
                    // the question they left from.
                    AISecondaryButton(stringResource(R.string.ai_change_answers), { phase.value = PlanPhase.Asking })
                }

                else -> Unit
            }
        },
    ) { padding ->
        when (val current = phase.value) {
            PlanPhase.Asking -> Column(
                Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // planQuestions must stay in line with the when below: 0 goal, 1 experience, 2
                // schedule, 3 equipment, 4 focus, 5 limitations, and any other index the
                // progression card.
                Text(stringResource(planQuestions[step]), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                when (step) {
                    // Picking a card stores its id as the goal, which also enables next on this
                    // step.
                    0 -> trainingGoals.forEach { option ->
                        AIChoiceCard(
                            stringResource(option.title), stringResource(option.detail), goal.value == option.id,
                            Modifier.testTag("planGoal-${option.id}"), option.icon,
                        ) { goal.value = option.id }
                    }
                    1 -> experienceLevels.forEach { option ->
                        AIChoiceCard(
                            stringResource(option.title), stringResource(option.detail), experience.value == option.id,
                            Modifier.testTag("planLevel-${option.id}"),
                        ) { experience.value = option.id }
                    }
                    2 -> {
                        Text(stringResource(R.string.ai_days_a_week), style = MaterialTheme.typography.titleSmall)
                        // Days run from 1 to 6, and minutes take fixed values. The defaults of 3
                        // and 45 are among them, so one chip of each starts selected.
                        AINumberRow((1..6).toList(), days.intValue, "planDays") { days.intValue = it }
                        Text(stringResource(R.string.ai_minutes_a_session), Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall)
                        AINumberRow(listOf(30, 45, 60, 75, 90), minutes.intValue, "planMinutes") { minutes.intValue = it }
                    }
                    3 -> {
                        Text(stringResource(R.string.ai_available_equipment), style = MaterialTheme.typography.titleSmall)
                        // Bodyweight is always sent, so it gets no chip.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            (Equipment.entries - Equipment.BODY_ONLY).forEach { item ->
                                AIToggleChip(item.displayName, item in equipment.value, true) {
                                    // Toggling builds a new set rather than changing the old one,
                                    // so the state sees a new value and recomposes.
                                    equipment.value = if (item in equipment.value) equipment.value - item else equipment.value + item
                                }
                            }
                        }
                        Text(stringResource(R.string.ai_equipment_caption), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    4 -> {
                        Text(pluralStringResource(R.plurals.ai_tap_up_to_x_muscles, MAX_FOCUS, MAX_FOCUS), style = MaterialTheme.typography.titleSmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Muscle.entries.forEach { muscle ->
                                val chosen = muscle in focus.value
                                // With MAX_FOCUS at 3, once three muscles are chosen only those
                                // three stay enabled. The user must untick one before picking
                                // another.
                                AIToggleChip(muscle.displayName, chosen, chosen || focus.value.size < MAX_FOCUS) {
                                    focus.value = if (chosen) focus.value - muscle else focus.value + muscle
                                }
                            }
                        }
                    }
                    5 -> {
                        Text(stringResource(R.string.ai_limitations_detail), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            limitationAreas.forEach { (id, label) ->
                                AIToggleChip(stringResource(label), id in limitations.value, true) {
                                    // Limitations are stored as the ids from limitationAreas, not
                                    // their labels, so the stored values don't depend on the
                                    // language.
                                    limitations.value = if (id in limitations.value) limitations.value - id else limitations.value + id
                                }
                            }
                        }
                        // The free notes share the limitations step, and unlike the limitation set
                        // they are saveable.
                        AINotesField(notes.value, { notes.value = it }, stringResource(R.string.ai_plan_notes_hint))
                    }
                    else -> {
                        // The only card on the last step. Tapping it flips whether the coach is
                        // asked to recommend progression.
                        AIChoiceCard(
                            stringResource(R.string.ai_recommend_progression), stringResource(R.string.ai_recommend_progression_detail),
                            recommend.value, Modifier.testTag("planRecommend"),
                        ) { recommend.value = !recommend.value }
                        Text(stringResource(R.string.ai_progression_will_confirm), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // The minutes tip takes the chosen session length, so picking 60 puts 60 in that
            // message. The list is rebuilt on each recomposition but compares equal, so
            // AIThinking's rotation doesn't restart.
            PlanPhase.Planning -> AIThinking(
                title = stringResource(R.string.ai_building_plan),
                messages = listOf(
                    resources.getString(R.string.ai_tip_balancing),
                    resources.getString(R.string.ai_tip_equipment),
                    resources.getString(R.string.ai_tip_fitting_x_minutes, minutes.intValue),
                    resources.getString(R.string.ai_tip_weights),
                ),
                modifier = Modifier.padding(padding),
                note = stringResource(R.string.ai_takes_half_a_minute),
            )

            is PlanPhase.Preview -> LazyColumn(
                Modifier.padding(padding).fillMaxSize().testTag("planPreview"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null summary shows as empty text under the plan name.
                item(key = "header") { AIResultHeader(resources.getString(R.string.ai_plan_caps), current.plan.name, current.plan.summary.orEmpty()) }
                // routinesFor makes one routine per plan day, in order.
                current.routines.forEachIndexed { index, routine ->
                    val day = current.plan.days[index]
                    // Each day's heading shows its routine name, then the day focus if any and its
                    // estimated minutes, joined by a dot.
                    item(key = "day-$index") {
                        Column(Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp)) {
                            Text(routine.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            Text(
                                listOfNotNull(day.focus, stringResource(R.string.ai_about_x_min, day.estimatedMinutes)).joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // One lazy item per block. Keys from planPreviewKey must be unique across the
                    // whole LazyColumn, including the header, day, progression and footnote keys,
                    // or Compose throws.
                    val blocks = routine.blocks
                    items(
                        blocks.size,
                        key = { planPreviewKey({ _, block -> block.id }, blocks, it) },
                        contentType = { planPreviewContentType(blocks, it) },
                    ) { PlanPreviewItemContent(blocks, model, data) { id -> detailsExercise = id }(this, it) }
                }
                // The progression card shows only while a reason is set; confirming clears the
                // reason, which removes the card.
                progressionReason.value?.let { reason ->
                    item(key = "progression") {
                        GbCard {
                            AIPoint(stringResource(R.string.ai_recommend_progression), reason, Icons.Default.AutoAwesome)
                            // Opens the confirm dialog below. Nothing is written to the settings
                            // from this card.
                            TextButton({ confirmingProgression = true }, Modifier.testTag("planAdjustProgression"), content = ComposableSingletonsAIRoutineBuilder.adjustProgressionLabel)
                        }
                    }
                }
                // A fixed footnote closes the preview list.
                item(key = "footnote", content = ComposableSingletonsAIRoutineBuilder.planFootnote)
            }

            is PlanPhase.Failed -> AIFailure(
                model = model,
                message = current.message,
                needsSignIn = current.signIn,
                modifier = Modifier.padding(padding),
                onTryAgain = plan,
                onChangeAnswers = { phase.value = PlanPhase.Asking },
            )
        }
    }

    // The coach's progression is only written to the settings once confirmed; Edit shows its values to change first.
    if (confirmingProgression) {
        // editing is remembered inside the if, so it starts false again each time the dialog
        // opens.
        var editing by remember { mutableStateOf(false) }
        // Dismissing or cancelling closes without saving, but any edits stay in the working copy
        // for the next time it opens.
        AlertDialog(
            onDismissRequest = { confirmingProgression = false },
            title = ComposableSingletonsAIRoutineBuilder.confirmProgressionTitle,
            text = if (!editing) ComposableSingletonsAIRoutineBuilder.confirmProgressionText else { {
                Column {
                    // These controls change only the working progression copy.
                    ChoiceRow(
                        stringResource(R.string.push_after), progression.value.stallSessions, ProgressionSettings.stallChoices,
                        { resources.getQuantityString(R.plurals.n_workouts, it, it) },
                    ) { n -> progression.value = progression.value.copy(stallSessions = n) }
                    SwitchRow(stringResource(R.string.ease_back_in), progression.value.easeBackIn) { on ->
                        progression.value = progression.value.copy(easeBackIn = on)
                    }
                }
            } },
            confirmButton = {
                if (editing) {
                    // Done returns to the confirm text; nothing is saved yet.
                    TextButton({ editing = false }, content = ComposableSingletonsAIRoutineBuilder.doneLabel)
                } else {
                    TextButton(
                        {
                            // Closing the dialog, clearing the reason and saving the settings all
                            // happen in one tap, so the card goes away along with the dialog.
                            confirmingProgression = false
                            progressionReason.value = null
                            // Only the progression field of the settings is replaced, by the
                            // working copy.
                            model.updateSettings { it.copy(progression = progression.value) }
                        },
                        Modifier.testTag("planConfirmProgression"),
                        content = ComposableSingletonsAIRoutineBuilder.confirmProgressionLabel,
                    )
                }
            },
            dismissButton = {
                if (!editing) {
                    // Edit and cancel are hidden while editing, so Done or dismissing is the only
                    // way out of edit mode.
                    Row {
                        TextButton({ editing = true }, content = ComposableSingletonsAIRoutineBuilder.editProgressionLabel)
                        TextButton({ confirmingProgression = false }, content = ComposableSingletonsAIRoutineBuilder.cancelLabel)
                    }
                }
            },
        )
    }

    // The details dialog is declared after the main screen, so it opens on top of it.
    detailsExercise?.let { id -> ExerciseDetailsDialog(model, id, onDismiss = { detailsExercise = null }) }
}
