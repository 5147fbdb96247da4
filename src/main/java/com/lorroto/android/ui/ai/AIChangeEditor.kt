/*
 * Shows a full-screen editor for one suggested routine change. It keeps a local edited copy, shows
 * its title and optional reason, then shows controls that depend on the change's kind. Each
 * control replaces the copy with an updated `copy(...)`. Only the top-bar Save hands the copy to
 * the caller; closing drops it. Choosing an exercise opens a separate picker, switched on by the
 * `picking` flag, whose result is written back into the same copy.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.duration
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.android.ui.home.DialogTopBar
import com.lorroto.android.ui.home.ExercisePicker
import com.lorroto.android.ui.home.FullScreenDialog
import com.lorroto.android.ui.settings.ChoiceRow
import com.lorroto.android.ui.settings.SettingsGroup
import com.lorroto.android.ui.settings.StepperRow
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.ai.RoutineChange

/** Editor for one suggested change. Calls [onSave] with the edited change
 *  and dismisses itself; discarding is just dismissing. */
@Composable
fun AIChangeEditor(
    model: AppModel,
    change: RoutineChange,
    routine: Routine,
    onDismiss: () -> Unit,
    onSave: (RoutineChange) -> Unit,
) {
    // Remembered without a key, so the first `change` passed in stays the working copy across
    // recompositions; every control below reads from and writes to this one value.
    var edited by remember { mutableStateOf(change) }
    var picking by remember { mutableStateOf(false) }
    // The routine exercise the change targets, used for the default set count.
    val target = routine.blocks.flatMap { it.exercises }.firstOrNull { it.exerciseId == edited.exerciseId }

    // Closing through `onDismiss` without Save discards every edit, because `edited` is never
    // passed out on that path.
    FullScreenDialog(onDismiss = onDismiss) {
        Scaffold(
            topBar = {
                DialogTopBar(
                    title = stringResource(R.string.ai_edit_change),
                    onClose = onDismiss,
                    actions = {
                        TextButton(
                            onClick = { onSave(edited); onDismiss() },
                            modifier = Modifier.testTag("reviewEditSave"),
                        ) { Text(stringResource(R.string.save)) }
                    },
                )
            },
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { inner ->
            Column(
                modifier = Modifier.padding(inner).fillMaxSize()
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The footer is shown only when the change carries a reason; a null reason leaves
                // the group without a footer.
                SettingsGroup(footer = edited.reason?.let { stringResource(R.string.ai_coach_x, it) }) {
                    Text(edited.title(routine, model::name), Modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = MaterialTheme.typography.titleMedium)
                }
                when (edited.kind) {
                    // The title names the exercise being replaced, with an empty name when
                    // `exerciseId` is null.
                    RoutineChange.Kind.SWAP -> SettingsGroup(title = stringResource(R.string.ai_swap_x_for, edited.exerciseId?.let(model::name) ?: "")) {
                        ExerciseRow(edited, model, onPick = { picking = true })
                    }
                    RoutineChange.Kind.ADD -> {
                        SettingsGroup(title = stringResource(R.string.add)) {
                            ExerciseRow(edited, model, onPick = { picking = true })
                        }
                        SettingsGroup {
                            // An added exercise has no existing entry in the routine, so the set
                            // count falls back to a flat 3.
                            SetsStepper(edited, defaultSets = 3) { edited = it }
                            RepsSteppers(edited) { edited = it }
                            RestPicker(edited) { edited = it }
                        }
                    }
                    RoutineChange.Kind.SETS -> SettingsGroup {
                        // The default comes from the hard sets of the targeted routine exercise,
                        // or 3 when no exercise in the routine matches `exerciseId`.
                        SetsStepper(edited, defaultSets = target?.let(TrainingAnalysis::hardSets) ?: 3) { edited = it }
                    }
                    RoutineChange.Kind.REPS -> SettingsGroup(title = stringResource(R.string.ai_reps)) {
                        RepsSteppers(edited) { edited = it }
                    }
                    RoutineChange.Kind.REST -> SettingsGroup { RestPicker(edited) { edited = it } }
                    RoutineChange.Kind.SUPERSET -> {
                        // Candidates are the first exercise of each block that is not already a
                        // superset, minus the change's own exercise. For example, blocks [A], [B,C
                        // superset] and [D] with exerciseId A give [D].
                        val top = routine.blocks.filterNot(RoutineBlock::isSuperset)
                            .mapNotNull { it.exercises.firstOrNull()?.exerciseId }
                            .filter { it != edited.exerciseId }
                        // With no candidate the SUPERSET kind shows no controls at all.
                        if (top.isNotEmpty()) {
                            SettingsGroup {
                                // When `otherExerciseId` is null the first option is shown as
                                // selected, but it is written to `edited` only when the user picks
                                // an option.
                                ChoiceRow(
                                    title = stringResource(R.string.ai_superset_with),
                                    selected = edited.otherExerciseId ?: top.first(),
                                    options = top,
                                    label = model::name,
                                ) { edited = edited.copy(otherExerciseId = it) }
                            }
                        }
                    }
                    // A removal has nothing to edit, so only the header group is shown.
                    RoutineChange.Kind.REMOVE -> Unit
                }
            }
        }
    }
    if (picking) {
        // The picker's title and its preselected exercise depend on whether this is a swap or an
        // add. Either way the picked id is stored in `newExerciseId`, and an empty pick leaves
        // `edited` unchanged.
        val swap = edited.kind == RoutineChange.Kind.SWAP
        ExercisePicker(
            model = model,
            title = stringResource(if (swap) R.string.ai_swap_for else R.string.add),
            multi = false,
            onClose = { picking = false },
            selectedId = if (swap) edited.exerciseId else edited.newExerciseId,
        ) { picked -> picked.firstOrNull()?.let { edited = edited.copy(newExerciseId = it) } }
    }
}

/**
 * Draws a tappable row with the chosen replacement or addition and a "change" label that opens the
 * picker.
 */
@Composable
private fun ExerciseRow(edited: RoutineChange, model: AppModel, onPick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onPick() }
            .padding(horizontal = 16.dp, vertical = 10.dp).testTag("reviewEditExercise"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a `newExerciseId` a weighted spacer takes the place of the image and name, so
        // the label stays at the row's end.
        edited.newExerciseId?.let { id ->
            ExerciseImage(model, id, 40.dp, 10.dp)
            Text(model.name(id), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        } ?: Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.ai_change), color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Shows the set count, limited to 1..8. Any step writes an explicit `sets`, which fixes the shown
 * default once the user touches it.
 */
@Composable
private fun SetsStepper(edited: RoutineChange, defaultSets: Int, onChange: (RoutineChange) -> Unit) {
    StepperRow(
        stringResource(R.string.ai_working_sets),
        edited.sets ?: defaultSets,
        1..8,
        Modifier.testTag("reviewEditSets"),
    ) { onChange(edited.copy(sets = it)) }
}

@Composable
private fun RepsSteppers(edited: RoutineChange, onChange: (RoutineChange) -> Unit) {
    // Null bounds default to 8..12. `max` is never below `min`; for example, repsMin 15 with a
    // null repsMax shows 15..15.
    val min = edited.repsMin ?: 8
    val max = kotlin.math.max(edited.repsMax ?: kotlin.math.max(min, 12), min)
    // Raising "from" above "to" also raises `repsMax`. For example, 8..12 stepped to 13 stores
    // 13..13.
    StepperRow(stringResource(R.string.ai_from_reps), min, 1..30) { onChange(edited.copy(repsMin = it, repsMax = kotlin.math.max(max, it))) }
    // The "to" range starts at `min`, and both bounds are written, so a defaulted `min` of 8
    // becomes explicit when only "to" is changed.
    StepperRow(stringResource(R.string.ai_to_reps), max, min..30) { onChange(edited.copy(repsMin = min, repsMax = kotlin.math.max(it, min))) }
}

@Composable
private fun RestPicker(edited: RoutineChange, onChange: (RoutineChange) -> Unit) {
    // Rest defaults to 90 seconds, which is one of the `rests` options. Each option is labelled by
    // formatting its seconds as a duration.
    ChoiceRow(stringResource(R.string.ai_rest), edited.restSeconds ?: 90, rests, { duration(it.toLong()) }) { onChange(edited.copy(restSeconds = it)) }
}

/**
 * Rest choices in seconds, in ascending order.
 */
private val rests = listOf(30, 45, 60, 75, 90, 120, 150, 180, 240)
