package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.core.Exercise

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseDetailContent(model: AppModel, exercise: Exercise, onBack: () -> Unit) {
    val progress = model.exerciseProgressIndex
    // An exercise with no recorded stats gets an empty ProgressStats, so the screen still renders
    // without a last result or a suggestion.
    val stats = progress.stats[exercise.id] ?: ProgressStats()
    // Per-round editor state, seeded from the currently-scheduled rounds.
    val rounds = progress.scheduledSets(model.levelPlans, exercise.id)
    val lastSuggestion = progress.lastSuggestion(exercise.id)
    // Keyed on planRevision and exercise id, so edits survive recomposition but the editor is
    // rebuilt from the scheduled rounds whenever the plan changes or another exercise is shown.
    // Between those changes, the freshly read rounds and lastSuggestion are ignored.
    val state = remember(model.planRevision, exercise.id) {
        ExerciseRoundsState(rounds, lastSuggestion)
    }
    val level = model.levelPlans.levelPlan(exercise.id)
    var swapText by remember { mutableStateOf("") }
    var applyToFuture by remember { mutableStateOf(false) }
    var editNote by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var showUseSuggestion by remember { mutableStateOf(false) }
    var showUseLastSuggestion by remember { mutableStateOf(false) }
    var showAddProgramRound by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(model.displayName(exercise)) })
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Hero illustration, centered and at most 300 dp wide.
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The image is capped at 300 dp. On a 360 dp screen, 16 dp padding per side leaves
                // 328 dp, giving 300 dp. On a 280 dp screen it leaves 248 dp, and the image uses
                // all of it.
                val heroSize = minOf(maxWidth, 300.dp)
                ExerciseImage(model, exercise.id, heroSize, cornerRadius = 24.dp, decorative = true)
            }

            // What was just done (actual) and what to do next (suggested).
            stats.last?.let { lastResult ->
                Text(
                    text = stringResource(
                        R.string.last_workout_actual,
                        lastResult.doneReps.formatted(),
                        formatWeight(lastResult.doneWeightKg),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            stats.suggested?.let { s ->
                Text(
                    text = stringResource(
                        R.string.suggested_next_set,
                        formatWeightExact(s.displayWeightKg),
                        s.reps,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shown under the same condition that lets the matching dialog open.
            stats.last?.let { lastResult ->
                TextButton(onClick = { showUseLastSuggestion = true }) {
                    OverflowTitle(stringResource(R.string.use_last_action))
                }
            }

            ProgressCard(
                stats = stats,
                level = level.level,
                suggestion = stats.suggested,
                onOneRm = {},
                onTargetRepeat = {},
                onUseSuggestion = { showUseSuggestion = true },
                onAddReps = { delta ->
                    model.updateExerciseProgress(exercise.id) { it.addRepsToSuggestion(delta) }
                },
                onAddWeight = { delta ->
                    model.updateExerciseProgress(exercise.id) {
                        it.addWeightToSuggestion(delta, model.weightUnit)
                    }
                },
            )

            // Per-round editor: one row per scheduled round (done verdict,
            // round type, weight, reps), plus add/remove round.
            RoundsEditorSection(
                model = model,
                exerciseId = exercise.id,
                state = state,
                // Offer a reset only once the user actually changed the
                // seeded plan in this editor instance.
                showReset = state.isDirty() &&
                    model.progressStore.levelState(exercise.id).roundsOverride != null,
                onReset = { confirmReset = true },
                onAddProgramRound = { showAddProgramRound = true },
                onClearNote = {
                    setExerciseNote(model, exercise.id, "")
                    model.setExerciseOverviewNote(exercise.id, null)
                },
            )

            // Shown in the error colour until the editor sets or clears it.
            state.notice?.let { notice ->
                Text(notice, color = MaterialTheme.colorScheme.error)
            }

            // Enabled when there is swap text or the future flag is on, so a blank swap can still
            // be sent when applyToFuture is set.
            OutlinedButton(
                onClick = { model.swapExerciseNow(exercise.id, swapText, applyToFuture) },
                modifier = Modifier.fillMaxWidth(),
                enabled = swapText.isNotBlank() || applyToFuture,
            ) {
                OverflowTitle(stringResource(R.string.swap_now))
            }

        }
    }

    if (editNote) {
        NoteEditorDialog(
            title = model.displayName(exercise),
            initial = model.exerciseNote(exercise.id) ?: "",
            onDismiss = { editNote = false },
            onSave = {
                setExerciseNote(model, exercise.id, it)
                editNote = false
            },
        )
    }
    // Without a last workout, the default rounds are built from a working weight of 0.0. Any
    // notice is cleared so it does not outlive the rounds it was about.
    if (confirmReset) {
        ResetRoundsConfirmDialog(
            onDismiss = { confirmReset = false },
            // Reset the UI to the quick-setup default in one confirmation; the
            // editor loop persists once from the returned rounds.
            onConfirm = {
                state.reset(
                    defaultRounds(level.level, stats.last?.workingWeightKg ?: 0.0, model.weightUnit),
                )
                state.notice = null
                confirmReset = false
            },
        )
    }
    // Confirming this runs ProgressState.reset on the stored progress for this exercise.
    if (showUseSuggestion) {
        UseSuggestionConfirmDialog(
            onDismiss = { showUseSuggestion = false },
            onConfirm = {
                model.updateExerciseProgress(exercise.id, ProgressState::reset)
                showUseSuggestion = false
            },
        )
    }
    // Copied into a local val so the null check below smart-casts and the non-null value is what
    // the confirm lambda captures.
    val lastResult = stats.last
    // The dialog needs a last result, so the flag alone never opens it.
    if (showUseLastSuggestion && lastResult != null) {
        UseLastSuggestionConfirmDialog(
            onDismiss = { showUseLastSuggestion = false },
            onConfirm = {
                model.updateExerciseProgress(exercise.id) {
                    // The suggestion takes on exactly what was last done: reps, weight and
                    // measured one-rep max, in the current weight unit.
                    it.replaceSuggestion(
                        reps = lastResult.doneReps,
                        weightKg = lastResult.doneWeightKg,
                        measuredOneRm = lastResult.measuredOneRm,
                        unit = model.weightUnit,
                    )
                }
                showUseLastSuggestion = false
            },
        )
    }
    if (showAddProgramRound) {
        // Only called from the round editor when a default working round
        // exists, but read defensively so no forced unwrap can crash here.
        val defaultRound = state.rounds.firstWorkingRound
        // With no working round to prefill, the flag is cleared instead of showing the sheet, so
        // nothing stays pending.
        if (defaultRound == null) {
            showAddProgramRound = false
        } else {
            AddRoundTypeSheet(
                prefill = defaultRound,
                onAdd = { round ->
                    state.addRound(round)
                    showAddProgramRound = false
                },
                onCancel = { showAddProgramRound = false },
            )
        }
    }
}

@Composable
private fun NoteEditorDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from the note only when the dialog enters composition. Each reopening rereads it, but
    // edits to the note while the dialog is open are not picked up.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The test tag lets UI tests find this field.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("noteField"),
                    placeholder = { Text(stringResource(R.string.note_placeholder)) },
                    minLines = 3,
                    maxLines = 6,
                )
                Text(
                    stringResource(R.string.note_shown_every_time),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton(onClick = { onSave(text) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
