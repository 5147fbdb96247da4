/*
 * Runs an AI review of one routine as a phase-driven screen and lets the user turn the suggestions
 * into an updated routine or a new copy. The Asking phase collects a goal, an optional target
 * length and notes, and start() moves through Reviewing to Result or Failed. The composable's
 * local state links the steps: changes, selected, edited and weights are filled from the result,
 * and selected and edited hold indices into changes. updatedRoutine is derived from that state and
 * feeds the impact card, the preview blocks and both save actions. ReviewImpact compares the
 * routine's weekly analysis before and after the selected changes.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.home.ExerciseDetailsDialog
import com.lorroto.android.ui.home.RoutineBlockCard
import com.lorroto.android.ui.home.canCreateRoutine
import com.lorroto.android.ui.home.rememberLocalPro
import com.lorroto.android.ui.home.saveRoutine
import com.lorroto.core.Routine
import com.lorroto.core.RoutineNames
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.WeekAnalysis
import com.lorroto.core.ai.ReviewChanges
import com.lorroto.core.ai.ReviewWeights
import com.lorroto.core.ai.RoutineChange
import com.lorroto.core.newUuid
import com.lorroto.core.swiftRounded
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The four goals shown in the Asking phase. Each id is what the goal state stores and what is
 * passed to buildRequest. The default goal "muscle" and the "time" check that shows the minute
 * picker both depend on these id strings.
 */
private val reviewGoals = listOf(
    AIOption("muscle", R.string.ai_review_muscle, R.string.ai_review_muscle_detail, Icons.Default.FitnessCenter),
    AIOption("strength", R.string.ai_review_strength, R.string.ai_review_strength_detail, Icons.Default.Scale),
    AIOption("time", R.string.ai_review_time, R.string.ai_review_time_detail, Icons.Default.Timer),
    AIOption("balanced", R.string.ai_review_balanced, R.string.ai_review_balanced_detail, Icons.Default.Contrast),
)

/** Asks the AI to review a routine and lets the user apply the chosen changes or save them as a copy. */
@Composable
fun RoutineReviewDialog(
    model: AppModel,
    routine: Routine,
    onDismiss: () -> Unit,
    onUpdated: (Routine) -> Unit,
) {
    // Nothing is drawn until the model's data has loaded. The early return comes before any
    // remember call, so the state below only exists once data is present.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val requirePro = rememberLocalPro()
    // Keyed only on routine.id, so the analysis context is built once per routine with the clock
    // value read at that moment. New workouts or routine edits made while the dialog is open do
    // not refresh it.
    val context = remember(routine.id) {
        TrainingAnalysis.context(routine, data.routines, data.workouts, model.library.lookup, model.now())
    }
    // The routine's estimated duration divided by 60 and rounded to a whole number.
    val currentMinutes = (routine.estimatedDuration / 60.0).swiftRounded().toInt()
    val targetOptions = remember(currentMinutes) {
        // top is the largest multiple of 5 strictly below currentMinutes, because of integer
        // division. For example, 47 gives 46/5*5 = 45.
        val top = (currentMinutes - 1) / 5 * 5
        // The choices reach at most 15 below top and never drop under 20. For 47, floor = max(20,
        // 30) = 30.
        val floor = maxOf(20, top - 15)
        // The list is built downward from top, then reversed to run ascending. 47 gives [30, 35,
        // 40, 45], 30 gives [20, 25] and 22 gives [20]. At 20 or less top falls under floor, so
        // the list is empty and the picker stays hidden.
        if (top < floor) emptyList() else (top downTo floor step 5).filter { it >= 20 }.reversed()
    }
    // The goal, target and notes are saved across recreation. The phase, job and review results
    // below use plain remember, so after recreation the screen starts again in Asking.
    var goal by rememberSaveable { mutableStateOf("muscle") }
    var targetMinutes by rememberSaveable {
        // The default target is the largest option at least 10 minutes shorter than now, else the
        // first option, else 20. For 47 it is 35 (the largest option up to 37). For 22 nothing is
        // ≤ 12, so it falls back to 20. This is computed once and does not follow later changes to
        // targetOptions.
        mutableIntStateOf(targetOptions.lastOrNull { it <= currentMinutes - 10 } ?: targetOptions.firstOrNull() ?: 20)
    }
    var notes by rememberSaveable { mutableStateOf("") }
    // Drives both the bottom bar and the body, so every screen change goes through this value.
    var phase by remember { mutableStateOf<ReviewPhase>(ReviewPhase.Asking) }
    // The running review, kept so that close() can cancel it.
    var job by remember { mutableStateOf<Job?>(null) }
    // Starts as the result's changes, and AIChangeEditor may replace entries by index. selected
    // and edited are index sets into this list, so entries are only ever replaced, never added or
    // removed.
    var changes by remember { mutableStateOf(emptyList<RoutineChange>()) }
    var selected by remember { mutableStateOf(emptySet<Int>()) }
    var edited by remember { mutableStateOf(emptySet<Int>()) }
    var editingIndex by remember { mutableStateOf<Int?>(null) }
    // Weights looked up by ReviewWeights.key(exerciseId, setIndex) when the selected changes are
    // applied. A missing key gives null to ReviewChanges.apply.
    var weights by remember { mutableStateOf(emptyMap<String, Double>()) }
    var showRoutine by remember { mutableStateOf(false) }
    var confirmApply by remember { mutableStateOf(false) }
    // The exercise id whose details dialog is open, or null when none is open.
    var detailsExercise by remember { mutableStateOf<String?>(null) }
    // Recomputed whenever the changes, the selection, the weights or the source routine change.
    // filterIndexed keeps the changes in list order, whatever order the user ticked them in.
    // model.now() is read again on each recomputation.
    val updatedRoutine = remember(changes, selected, weights, routine) {
        val selectedChanges = changes.filterIndexed { index, _ -> index in selected }
        ReviewChanges.apply(
            selectedChanges,
            routine,
            model.library.lookup,
            model.now(),
        ) { exerciseId, setIndex -> weights[ReviewWeights.key(exerciseId, setIndex)] }
    }

    val title = stringResource(R.string.review_with_ai)
    // Cancels any review still running before dismissing. Its CancellationException is rethrown in
    // start(), so it never shows up as a failure.
    fun close() {
        job?.cancel()
        onDismiss()
    }
    // Switches to Reviewing before launching, so the thinking screen appears at once. goal,
    // targetMinutes and notes are read when the request is built. targetMinutes is sent even when
    // the goal is not "time".
    fun start() {
        phase = ReviewPhase.Reviewing
        // Main.immediate keeps every state write after a withContext on the main thread. Only
        // building the request, the fetch and the weight calculation leave it.
        job = scope.launch(Dispatchers.Main.immediate) {
            try {
                val request = withContext(Dispatchers.Default) {
                    buildRequest(
                        data,
                        routine,
                        context,
                        model,
                        goal,
                        targetMinutes,
                        notes,
                    )
                }
                val result = withContext(Dispatchers.IO) { fetchRoutineReview(model, request) }
                // Weights are assigned before changes and phase. By the time Result is drawn,
                // updatedRoutine already has the weights for the new changes.
                weights = withContext(Dispatchers.Default) {
                    reviewWeights(model, result.changes, routine)
                }
                changes = result.changes
                // Every suggestion starts selected. The edit markers from any earlier review are
                // cleared.
                selected = result.changes.indices.toSet()
                edited = emptySet()
                phase = ReviewPhase.Result(result)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from close() or from leaving composition ends the
                // coroutine without setting Failed.
                throw error
            } catch (error: Exception) {
                // Any other error becomes a Failed phase. The flag from needsSignIn lets AIFailure
                // offer sign-in.
                phase = ReviewPhase.Failed(error.aiErrorText(), error.needsSignIn())
            }
        }
    }

    // Only Asking and Result have a bottom bar. Reviewing and Failed fall through to Unit.
    AIScreen(
        model = model,
        title = title,
        onClose = ::close,
        bottom = {
            when (val current = phase) {
                ReviewPhase.Asking -> AIBottomBar {
                    AIPrimaryButton(
                        title = stringResource(R.string.ai_review_x, routine.name),
                        onClick = ::start,
                        modifier = Modifier.testTag("reviewStart"),
                        icon = Icons.Default.AutoAwesome,
                    )
                }

                is ReviewPhase.Result -> AIBottomBar {
                    // An empty review offers only Done, which closes the dialog, because there is
                    // nothing to apply.
                    if (current.review.changes.isEmpty()) {
                        AIPrimaryButton(stringResource(R.string.done), ::close)
                    } else {
                        // Disabled while nothing is selected. Otherwise the label carries the
                        // count, for example "Apply 3 changes", and tapping opens the confirmation
                        // dialog.
                        AIPrimaryButton(
                            title = if (selected.isEmpty()) stringResource(R.string.ai_choose_changes)
                            else pluralStringResource(R.plurals.ai_apply_x_changes, selected.size, selected.size),
                            onClick = { confirmApply = true },
                            modifier = Modifier.testTag("reviewApply"),
                            enabled = selected.isNotEmpty(),
                        )
                    }
                    // Goes back to the questions while keeping the goal and notes. The old changes
                    // stay in state until the next result overwrites them.
                    AISecondaryButton(stringResource(R.string.ai_try_another_goal), {
                        phase = ReviewPhase.Asking
                    })
                }

                else -> Unit
            }
        },
    ) { padding ->
        when (val current = phase) {
            // Scrollable because the goal cards, picker and notes field can exceed the screen
            // height.
            ReviewPhase.Asking -> Column(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AITitle(
                    stringResource(R.string.ai_what_should_x_do_better, routine.name),
                    stringResource(R.string.ai_review_intro),
                )
                Row(
                    Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.CalendarMonth,
                        null,
                        Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Text from TrainingAnalysis.basis, built from the same context that is sent
                    // with the request.
                    Text(
                        TrainingAnalysis.basis(context),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                reviewGoals.forEach { option ->
                    AIChoiceCard(
                        title = stringResource(option.title),
                        detail = stringResource(option.detail),
                        selected = goal == option.id,
                        modifier = Modifier.testTag("reviewGoal-${option.id}"),
                        icon = option.icon,
                        onClick = { goal = option.id },
                    )
                }
                // The minute picker only appears for the "time" goal and only when there is at
                // least one option. A routine of 20 minutes or less never shows it.
                if (goal == "time" && targetOptions.size > 0) {
                    Text(
                        stringResource(R.string.ai_aim_for_now_x_min, currentMinutes),
                        Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    AINumberRow(targetOptions, targetMinutes, "reviewMinutesOption") { targetMinutes = it }
                }
                Text(
                    stringResource(R.string.ai_anything_else),
                    Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
                AINotesField(
                    value = notes,
                    onChange = { notes = it },
                    hint = stringResource(R.string.ai_review_notes_hint),
                )
            }

            // Shown while the job runs. It has no buttons here, so the user can only leave through
            // the screen's close action, which cancels the job.
            ReviewPhase.Reviewing -> AIThinking(
                title = stringResource(R.string.ai_reviewing_x, routine.name),
                messages = listOf(
                    resources.getString(R.string.ai_tip_counting_sets),
                    resources.getString(R.string.ai_tip_time_rests),
                    resources.getString(R.string.ai_tip_skipped),
                    resources.getString(R.string.ai_tip_better_exercises),
                ),
                modifier = Modifier.padding(padding),
                note = stringResource(R.string.ai_takes_15_seconds),
            )

            is ReviewPhase.Result -> {
                // review is used for the summary, the points and the empty check. The change rows
                // read the changes state, which includes edits and always has the same size as
                // review.changes.
                val review = current.review
                LazyColumn(
                    Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .testTag("reviewResult"),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item(key = "header") {
                        AIResultHeader(
                            kicker = resources.getString(R.string.ai_review_caps),
                            title = routine.name,
                            summary = review.summary,
                        )
                    }
                    // The strengths and issues section is left out completely when both lists are
                    // empty.
                    if (review.strengths.isNotEmpty() || review.issues.isNotEmpty()) {
                        item(key = "points") {
                            AIIssues(review.strengths, review.issues)
                        }
                    }
                    if (review.changes.isEmpty()) {
                        item(key = "none") {
                            Text(
                                stringResource(R.string.ai_no_changes_needed_x, routine.name),
                                Modifier.padding(horizontal = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // Fixed composable content is used for the section header, since it does
                        // not depend on any state.
                        item(key = "changesTitle", content = ComposableSingletonsRoutineReviewDialog.suggestedChangesHeader)
                        item(key = "changes") {
                            // Each row is bound by index. Tapping toggles that index in selected,
                            // and editing sets editingIndex, which opens AIChangeEditor below.
                            AIChangeList(changes.size) { index ->
                                AIChangeRow(
                                    model = model,
                                    change = changes[index],
                                    routine = routine,
                                    selected = index in selected,
                                    edited = index in edited,
                                    tag = index.toString(),
                                    onSelect = {
                                        selected = if (index in selected) selected - index else selected + index
                                    },
                                    onEdit = { editingIndex = index },
                                )
                            }
                        }
                        // Compares the routine before and after, using context.timesPerWeek and
                        // context.analysis as the weekly baseline.
                        item(key = "impact") {
                            ReviewImpact(model, routine, updatedRoutine, context.timesPerWeek, context.analysis)
                        }
                        item(key = "showRoutine") {
                            TextButton(
                                onClick = { showRoutine = !showRoutine },
                                modifier = Modifier.testTag("reviewShowRoutine"),
                            ) {
                                Text(
                                    stringResource(
                                        if (showRoutine) R.string.ai_hide_updated_routine
                                        else R.string.ai_show_updated_routine,
                                    ),
                                )
                            }
                        }
                        // Previews the blocks of updatedRoutine. The "after-" prefix keeps their
                        // keys apart from the fixed item keys in this list. Tapping an exercise
                        // opens its details.
                        if (showRoutine) {
                            itemsIndexed(
                                updatedRoutine.blocks,
                                key = { _, block -> "after-${block.id}" },
                            ) { index, block ->
                                RoutineBlockCard(model, data, block, index) { detailsExercise = it.exerciseId }
                            }
                        }
                    }
                    item(key = "footnote", content = ComposableSingletonsRoutineReviewDialog.suggestionsFootnote)
                }
            }

            is ReviewPhase.Failed -> AIFailure(
                model = model,
                message = current.message,
                needsSignIn = current.signIn,
                modifier = Modifier.padding(padding),
                onTryAgain = ::start,
                onChangeAnswers = { phase = ReviewPhase.Asking },
            )
        }
    }

    // Overlays the editor for one change. Saving replaces that entry, marks it as edited and
    // selected, and recomputes the weights on the main thread. By then changes already reads the
    // new list, because the delegated state returns the value just written.
    editingIndex?.let { index ->
        AIChangeEditor(
            model = model,
            change = changes[index],
            routine = routine,
            onDismiss = { editingIndex = null },
            onSave = { replacement ->
                changes = changes.toMutableList().also { it[index] = replacement }
                edited = edited + index
                selected = selected + index
                weights = reviewWeights(model, changes, routine)
            },
        )
    }

    // Offers three actions: update the routine in place, save the result as a new routine, or
    // cancel. Each one closes the confirmation first.
    if (confirmApply) {
        AlertDialog(
            onDismissRequest = { confirmApply = false },
            title = {
                Text(pluralStringResource(R.plurals.ai_apply_x_changes, selected.size, selected.size))
            },
            text = ComposableSingletonsRoutineReviewDialog.undoUpdateAfterText,
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Overwrites the routine with updatedRoutine. onUpdated and onDismiss run only
                    // in the completion callback given to saveRoutine.
                    TextButton(
                        onClick = {
                            confirmApply = false
                            saveRoutine(model, updatedRoutine) {
                                onUpdated(routine)
                                onDismiss()
                            }
                        },
                        modifier = Modifier.testTag("reviewUpdate"),
                    ) {
                        Text(stringResource(R.string.ai_update_x, routine.name))
                    }
                    // A copy counts as creating a routine. When canCreateRoutine refuses, the Pro
                    // prompt for ROUTINES is shown and nothing is saved.
                    TextButton(
                        onClick = {
                            confirmApply = false
                            if (!canCreateRoutine(data, model.isPro.value)) {
                                requirePro(ProFeature.ROUTINES)
                                return@TextButton
                            }
                            val now = model.now()
                            val id = newUuid()
                            val name = RoutineNames.unique(
                                name = resources.getString(R.string.ai_x_ai_copy, routine.name),
                                routines = data.routines,
                                excluding = id,
                            )
                            val copy = updatedRoutine.copy(
                                id = id,
                                name = name,
                                blocks = updatedRoutine.blocks.map { block ->
                                    block.copy(
                                        id = newUuid(),
                                        exercises = block.exercises.map { exercise ->
                                            exercise.copy(id = newUuid())
                                        },
                                    )
                                },
                                createdAt = now,
                                updatedAt = now,
                            )
                            saveRoutine(model, copy) { onDismiss() }
                        },
                        modifier = Modifier.testTag("reviewSaveCopy"),
                    ) {
                        // Before this button is reached, the copy gets a new routine id and fresh
                        // ids for every block and exercise, so it shares no ids with the original.
                        // Its name is made unique against the existing routines, excluding its own
                        // new id. createdAt and updatedAt are both set to the same now.
                        Text(stringResource(R.string.ai_save_as_new_routine))
                    }
                    TextButton(onClick = { confirmApply = false }) {
                        Text(stringResource(R.string.cancel))
                    }
                }
            },
        )
    }

    // The id stored when an exercise was tapped in the routine preview.
    detailsExercise?.let { name ->
        ExerciseDetailsDialog(
            model = model,
            exerciseId = name,
            onDismiss = { detailsExercise = null },
        )
    }
}

/**
 * Shows how the selected changes affect session length and weekly sets per muscle. The after
 * analysis is recomputed only when the after routine changes, and it is derived from the before
 * analysis by replacing the routine.
 */
@Composable
private fun ReviewImpact(
    model: AppModel,
    routine: Routine,
    after: Routine,
    times: Int,
    before: WeekAnalysis,
) {
    val updatedAnalysis = remember(after) {
        TrainingAnalysis.replacing(routine, after, times, before, model.library.lookup)
    }
    // Only the first six rows that TrainingAnalysis.changes returns are shown.
    val rows = TrainingAnalysis.changes(before, updatedAnalysis).take(6)
    // Both minute values use the same rounding as currentMinutes in the dialog, so the "before"
    // figure matches the figure shown when asking.
    val beforeMinutes = (routine.estimatedDuration / 60.0).swiftRounded().toInt()
    val afterMinutes = (after.estimatedDuration / 60.0).swiftRounded().toInt()
    GbCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.ai_with_these_changes),
                style = MaterialTheme.typography.titleMedium,
            )
            Row(
                Modifier
                    .semantics(mergeDescendants = true) { }
                    .testTag("reviewMinutes"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Schedule,
                    null,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.ai_session), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Shown in the primary color only when the session gets shorter. For example, 47 →
                // 41 is highlighted, while 47 → 47 or 47 → 52 is not.
                Text(
                    stringResource(R.string.ai_minutes_before_after, beforeMinutes, afterMinutes),
                    color = if (afterMinutes < beforeMinutes) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    style = Gb.number(MaterialTheme.typography.bodyMedium),
                )
            }
            // Each merged row is read by accessibility services as one item: the muscle name
            // followed by its before and after weekly sets.
            rows.forEach { row ->
                Row(
                    Modifier.semantics(mergeDescendants = true) { },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        row.muscle.displayName,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(
                            R.string.ai_sets_week_before_after,
                            TrainingAnalysis.format(row.before),
                            TrainingAnalysis.format(row.after),
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
