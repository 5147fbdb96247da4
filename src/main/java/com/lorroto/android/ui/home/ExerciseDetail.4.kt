/*
 * Renders the detail screens for one exercise in Compose. A scrollable editor shows the last
 * result and the next suggestion, a progress card, a per-round editor and a swap action. A
 * full-screen dialog wrapper reads app data and shows the exercise or an empty state. Read-only
 * progress views turn session lists into trend charts, chips and a grid of record tiles. Edits go
 * through AppModel update calls. The round editor keeps its edits in a remembered state object
 * keyed to the plan revision and the exercise id. Each confirmation dialog is driven by a local
 * boolean flag that is checked after the main column.
 */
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.EmptyState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.lorroto.android.ProFeature
import com.lorroto.android.localPro
import com.lorroto.android.ui.ai.ExerciseQuestionDialog
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.InfoChip
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.ExerciseProgress
import com.lorroto.core.FreeTier
import com.lorroto.core.StoredData
import com.lorroto.core.displayName
import java.time.ZoneId
import kotlin.math.roundToInt
import androidx.compose.material3.HorizontalDivider
import com.lorroto.core.MuscleDetail
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.lorroto.core.DurationFormat
import com.lorroto.core.ExerciseSessionStat
import com.lorroto.core.LoadKind
import com.lorroto.core.WeightEntrySettings
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Builds the editor screen from the model on every recomposition: progress stats, scheduled rounds
 * and the last suggestion are read fresh each time. Only the round editor's state and the dialog
 * flags survive recompositions. Buttons in the column only set a flag. The matching dialog at the
 * end of the function does the model update and clears the flag, so every change that needs
 * confirmation takes two steps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseDetailContent(model: AppModel, exercise: Exercise, onBack: () -> Unit) {
    val progress = model.exerciseProgressIndex
    // With no stats recorded for this id, a default ProgressStats() stands in, so the screen still
    // renders for an exercise without history.
    val stats = progress.stats[exercise.id] ?: ProgressStats()
    // Per-round editor state, seeded from the currently-scheduled rounds.
    val rounds = progress.scheduledSets(model.levelPlans, exercise.id)
    // Handed to the round editor state only when that state is created; later values are not used
    // until the remember key changes.
    val lastSuggestion = progress.lastSuggestion(exercise.id)
    // The block reruns only when the plan revision or the exercise id changes. Then a fresh state
    // is built from the current rounds and any unsaved edits in the old one are dropped. Between
    // such changes, new values of rounds and lastSuggestion are ignored.
    val state = remember(model.planRevision, exercise.id) {
        ExerciseRoundsState(rounds, lastSuggestion)
    }
    // The level plan's level is used both by the progress card and by the reset dialog to build
    // default rounds.
    val level = model.levelPlans.levelPlan(exercise.id)
    // The swap button below reads this text together with applyToFuture to decide whether it is
    // enabled.
    var swapText by remember { mutableStateOf("") }
    var applyToFuture by remember { mutableStateOf(false) }
    var editNote by remember { mutableStateOf(false) }
    // Each of these flags shows one dialog or sheet from the checks after the main column; its
    // handlers set it back to false when it closes.
    var confirmReset by remember { mutableStateOf(false) }
    var showUseSuggestion by remember { mutableStateOf(false) }
    var showUseLastSuggestion by remember { mutableStateOf(false) }
    var showAddProgramRound by remember { mutableStateOf(false) }

    // The top bar stays outside the scrolling column, so only the content below it scrolls.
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
                // Caps the hero at 300 dp: with 360 dp available it is 300 dp wide, with 280 dp
                // available it is 280 dp.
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
            // The suggestion uses the exact weight formatter and the display weight, while the
            // last-result line above uses formatWeight on the stored done weight.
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
            // Shown only when there is a last result; tapping it only opens the confirmation that
            // copies that result into the suggestion.
            stats.last?.let { lastResult ->
                TextButton(onClick = { showUseLastSuggestion = true }) {
                    OverflowTitle(stringResource(R.string.use_last_action))
                }
            }

            // The one-rep-max and target-repeat callbacks do nothing on this screen. Reps and
            // weight deltas are applied to the stored progress at once, with no confirmation.
            // Using the suggestion goes through a confirm dialog instead.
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
                        // The current weight unit is passed together with the delta, so the
                        // progress update receives the unit the delta was entered in.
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

            // Any notice the round editor state holds is shown in the error color; confirming a
            // reset sets it back to null.
            state.notice?.let { notice ->
                Text(notice, color = MaterialTheme.colorScheme.error)
            }

            // Enabled when the swap text is non-blank or applyToFuture is set; with blank text and
            // applyToFuture false it stays disabled.
            OutlinedButton(
                onClick = { model.swapExerciseNow(exercise.id, swapText, applyToFuture) },
                modifier = Modifier.fillMaxWidth(),
                enabled = swapText.isNotBlank() || applyToFuture,
            ) {
                OverflowTitle(stringResource(R.string.swap_now))
            }

        }
    }

    // The dialog starts from the saved note, or from an empty string when none exists. Saving
    // writes the text and closes the dialog, and cancel closes it without writing.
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
    // Confirming rebuilds the rounds from the level, the last working weight and the weight unit.
    // With no last result, the weight passed is 0.0.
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
    // Confirming applies ProgressState::reset to this exercise's stored progress through the
    // model.
    if (showUseSuggestion) {
        UseSuggestionConfirmDialog(
            onDismiss = { showUseSuggestion = false },
            onConfirm = {
                model.updateExerciseProgress(exercise.id, ProgressState::reset)
                showUseSuggestion = false
            },
        )
    }
    // Copied into a local val so the null check below smart-casts and the confirm lambda uses that
    // same non-null result. If stats.last is null while the flag is set, no dialog shows and the
    // flag keeps its value.
    val lastResult = stats.last
    if (showUseLastSuggestion && lastResult != null) {
        UseLastSuggestionConfirmDialog(
            onDismiss = { showUseLastSuggestion = false },
            onConfirm = {
                model.updateExerciseProgress(exercise.id) {
                    // Replaces the stored suggestion with the last result's done reps, done weight
                    // and measured one-rep max, tagged with the current weight unit.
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
        // Clearing the flag during composition triggers another recomposition in which this branch
        // is skipped, so nothing stays open.
        if (defaultRound == null) {
            showAddProgramRound = false
        } else {
            // The sheet starts from the first working round. An added round is appended to the
            // editor state and the sheet closes; cancelling closes it with no change.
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

/**
 * Holds the draft text locally. Because remember has no key, a change to initial while the dialog
 * is open does not replace what the user typed. Save passes the current draft, which may be empty;
 * cancel and outside dismissal both call onDismiss and drop it.
 */
@Composable
private fun NoteEditorDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Grows from three to six visible lines; the test tag lets UI tests find the
                // field.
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

/** 全屏弹层中查看动作详情（无导航上下文） */
@Composable
fun ExerciseDetailsDialogContent(model: AppModel, exerciseId: String, onDismiss: () -> Unit, actionLabel: String?, onAction: (() -> Unit)?) {
    // Renders nothing until the data flow holds a non-null value. The collection follows the
    // lifecycle, so it pauses while the screen is not at least started.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // The id lookup can return null, which shows the not-found empty state instead of the details.
    val exercise = model.exercise(exerciseId)
    val requirePro = rememberLocalPro()
    FullScreenDialog(onDismiss) {
        // On tablet layouts the window card is capped at 720 dp wide; otherwise null is passed as
        // the max width.
        AppWindowCard(title = stringResource(R.string.exercise), onRequestDismiss = onDismiss, maxWidth = if (useTabletLayout()) 720.dp else null) {
            if (exercise == null) {
                EmptyState(Icons.AutoMirrored.Outlined.HelpOutline, stringResource(R.string.exercise_not_found), stringResource(R.string.exercise_removed_from_library))
            } else {
                AppWindowContent {
                    AppWindowHeaderCard(
                        title = stringResource(R.string.exercise),
                        subtitle = exercise.name,
                    ) {
                        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close)) }
                        // The extra action button appears only when both a label and a callback
                        // are given; either one alone shows nothing.
                        if (actionLabel != null && onAction != null) {
                            Button(onClick = onAction) { Text(actionLabel) }
                        }
                    }
                    // Calls the ExerciseDetailContent overload that takes the collected data and
                    // the pro check, not the editor variant above.
                    ExerciseDetailContent(model, data, exercise, requirePro)
                }
            }
        }
    }
}

/**
 * Treats the list as oldest first: the last entry is the latest session and the one before it is
 * used for comparison. An empty list renders nothing. The average rest spans every set of every
 * session that has a rest value.
 */
@Composable
private fun ExerciseProgressSection(
    exercise: Exercise,
    sessions: List<ExerciseSessionLog>,
    weightUnit: WeightUnit,
) {
    val latest = sessions.lastOrNull() ?: return
    val previous = sessions.dropLast(1).lastOrNull()

    // Null when no set records rest, which hides the rest chip. For example, rests of 60 and 91
    // seconds average 75.5, and roundToInt makes that 76.
    val averageRestSeconds =
        sessions
            .flatMap { session -> session.sets }
            .mapNotNull { set -> set.restSeconds }
            .takeIf { it.isNotEmpty() }
            ?.average()
            ?.roundToInt()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(
            title = stringResource(R.string.progress_latest_session),
            subtitle = phaseDateChipText(latest.date),
        )

        GbCard {
            val latestTopSetText = topSetText(latest, weightUnit)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        latestTopSetText,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        formattedDate(latest.date),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The badge gets the latest top-set text and delta, plus the previous
                    // session's top-set text, or null when there is only one session.
                    DeltaBadge(latestTopSetText, latest.topSetDelta, previous?.let { topSetText(it, weightUnit) }, estimated = false)
                    // The double-progression chip appears only when the check on the latest and
                    // previous sessions holds; previous may be null here.
                    if (isDoubleProgression(latest, previous, exercise)) {
                        InfoChip(
                            stringResource(R.string.double_progression_up_chip),
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
            }
        }

        // The seeded-estimate line is shown only when topSetText's companion helper returns text
        // for the latest session.
        seededEstimateText(latest, weightUnit)?.let { seedText ->
            Text(
                seedText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // Best reps fall back to 0, and volume shows a dash unless maxVolume is positive;
                // the chip keeps its expected1rm test tag.
                ReadOnlyChip(
                    text = stringResource(R.string.bodyweight_reps_format, latest.bestReps ?: 0, if (latest.maxVolume > 0) fmt1(latest.maxVolume) else "–"),
                    icon = null,
                    selected = false,
                    modifier = Modifier.testTag("expected1rm"),
                )
            }
            // The average-rest chip is added only when at least one set recorded a rest.
            if (averageRestSeconds != null) {
                item {
                    ReadOnlyChip(
                        text = stringResource(R.string.chip_avg_rest_format, formatTinySeconds(averageRestSeconds)),
                        icon = null,
                        selected = false,
                    )
                }
            }
        }
    }
}

/**
 * A FilterChip that is always disabled, with a no-op click, so it only displays. Its disabled
 * colors are overridden: unselected chips use surface and onSurface, and selected chips use
 * primary and onPrimary. The optional icon is 14 dp and has no content description. The label
 * stays on one line.
 */
@Composable
private fun ReadOnlyChip(
    text: String,
    icon: ImageVector?,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    FilterChip(
        selected = selected,
        onClick = {},
        enabled = false,
        leadingIcon =
            icon?.let {
                {
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                }
            },
        colors =
            FilterChipDefaults.filterChipColors(
                disabledContainerColor = MaterialTheme.colorScheme.surface,
                disabledLabelColor = MaterialTheme.colorScheme.onSurface,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurface,
                disabledSelectedContainerColor = MaterialTheme.colorScheme.primary,
                disabledSelectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                disabledSelectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary,
            ),
        modifier = modifier,
        label = { Text(text, fontWeight = FontWeight.Medium, maxLines = 1) },
    )
}

/**
 * Picks a tint and an icon from the tip's tone; the when covers all three tones. The icon has no
 * content description, so accessibility services read only the message. The text takes the
 * remaining width beside a top-aligned icon, so long messages wrap under the first line.
 */
@Composable
fun CoachingTipRow(
    tip: CoachingTip,
    modifier: Modifier = Modifier,
) {
    val (tint, icon) =
        when (tip.tone) {
            CoachingTone.POSITIVE -> MaterialTheme.colorScheme.primary to Icons.Default.CheckCircle
            CoachingTone.ATTENTION -> MaterialTheme.colorScheme.error to Icons.Default.Warning
            CoachingTone.NEUTRAL -> MaterialTheme.colorScheme.secondary to Icons.Default.Info
        }
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(Gb.iconTextGap),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))

        Text(
            tip.message,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The primary line is always drawn, even for an empty list; the secondary line appears only when
 * it has entries. Both lines receive the same percentage map, which may be null.
 */
@Composable
private fun MuscleBadges(
    primary: List<String>,
    secondary: List<String>,
    percentages: Map<String, Double>?,
    primaryLabel: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MuscleLine(primaryLabel, primary, MuscleCategory.PRIMARY, percentages)
        if (secondary.isNotEmpty()) MuscleLine(stringResource(R.string.secondary), secondary, MuscleCategory.SECONDARY, percentages)
    }
}

// Lists the muscles in a card, highest share first; a missing share counts as 0.
@Composable
private fun MuscleBreakdown(muscles: List<MuscleDetail>) {
    // The sort is stable, so muscles with equal shares keep their input order.
    val sorted = muscles.sortedByDescending { it.share ?: 0 }
    SectionHeader(stringResource(R.string.muscle_breakdown))
    GbCard(modifier = Modifier.testTag("muscleBreakdown")) {
        sorted.forEachIndexed { idx, m ->
            val share = m.share ?: 0
            // Antagonist is checked first, so an antagonist with 70% is still labelled antagonist.
            // Otherwise a share of 60 or more reads as target: 60 gives target, 59 gives
            // synergist.
            val role = when {
                m.kind == "Antagonist" -> stringResource(R.string.role_antagonist)
                share >= 60 -> stringResource(R.string.role_target)
                else -> stringResource(R.string.role_synergist)
            }
            val note = if (m.kind == "Antagonist") stringResource(R.string.muscle_antagonist_note) else ""
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(m.name, style = MaterialTheme.typography.bodyLarge)
                    // Antagonist rows show the antagonist note in place of the role text.
                    Text(
                        if (m.kind == "Antagonist") note else role,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text("$share%", fontWeight = FontWeight.SemiBold)
            }
            // Dividers go only between rows, never after the last one.
            if (idx != sorted.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * Chooses the metrics offered from the load kind: timed gets duration, cardio gets none,
 * bodyweight gets reps and heaviest, and every other kind gets one-rep max, heaviest and volume.
 * The chosen metric drives the trend card. The records come from all sessions and fill a
 * two-column tile grid that always ends with a session-count tile.
 */
@Composable
private fun ExerciseProgressSection(exercise: Exercise, sessions: List<ExerciseSessionStat>, settings: WeightEntrySettings) {
    // The metric choice and the records, driven by how the work is measured.
    val metrics: List<ProgressMetric> = when (exercise.loadKind) {
        LoadKind.TIMED -> listOf(ProgressMetric.DURATION)
        LoadKind.CARDIO -> emptyList()
        LoadKind.BODYWEIGHT -> listOf(ProgressMetric.REPS, ProgressMetric.HEAVIEST)
        else -> listOf(ProgressMetric.ONE_REP_MAX, ProgressMetric.HEAVIEST, ProgressMetric.VOLUME)
    }
    // Keyed on the exercise id, so opening another exercise forgets the choice. Null means the
    // first offered metric, which stays null for cardio.
    var chosen by remember(exercise.id) { mutableStateOf<ProgressMetric?>(null) }
    val metric = chosen ?: metrics.firstOrNull()

    fun weight(kg: Double): String = HomeFormat.weight(settings.fromStorageToDisplay(kg, exercise), settings)
    // Both helpers read the WeightEntrySettings, so values and weights follow the user's chosen
    // unit.
    fun value(stat: ExerciseSessionStat, progressMetric: ProgressMetric): Double = stat.value(exercise, progressMetric, settings)

    // Only sessions with a positive value for the active metric become trend points; with no
    // metric the list is empty.
    val trendPoints = sessions.filter { metric != null && value(it, metric) > 0.0 }
    // Records are recomputed only when the sessions list changes, not when the metric toggle
    // changes.
    val records = remember(sessions) { ExerciseProgress.records(sessions) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The chart card needs at least two points, so a single qualifying session shows only the
        // record tiles.
        if (metric != null && trendPoints.size > 1) {
            GbCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) {
                    Box(Modifier.fillMaxWidth()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.Start), modifier = Modifier.align(Alignment.CenterStart)) {
                            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                                // Strength exercises show the metric's own label; other kinds show
                                // its unit label for reps.
                                Text(
                                    if (exercise.loadKind == LoadKind.STRENGTH) metric.label() else metric.unitLabel(RepsUnit.REPS),
                                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The headline number is the newest trend point's value, formatted
                                // by the metric for this exercise.
                                Text(
                                    metric.display(exercise, value(trendPoints.last(), metric), settings),
                                    style = Gb.number(MaterialTheme.typography.titleMedium),
                                    modifier = Modifier.semantics { contentDescription = metric.label() },
                                )
                            }
                        }

                        // The metric toggle is pinned to the right end and scrolls sideways when
                        // its buttons do not fit. Each button is exposed as a tab, with its
                        // selected state set for accessibility.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .clip(Gb.shapeInner)
                                .background(Gb.inputBg())
                                .horizontalScroll(rememberScrollState())
                                .padding(3.dp),
                        ) {
                            metrics.forEach { m ->
                                val isSelected = m == metric
                                Button(
                                    onClick = { chosen = m },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                                        contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                    shape = RoundedCornerShape(5.dp),
                                    modifier = Modifier.semantics(mergeDescendants = true) { role = Role.Tab; selected = isSelected },
                                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 5.dp),
                                ) {
                                    Text(
                                        m.toggleLabel(exercise.loadKind),
                                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                }
                            }
                        }
                    }

                    // The chart grows taller when the top reps differ between sessions.
                    val repsLine = trendPoints.map { it.topReps.toDouble() }
                    // For example, top reps of 8, 8 and 10 differ by 2, which is more than 0.1, so
                    // the chart is 90 dp tall; reps of 8 and 8 keep it at 64 dp.
                    val hasVaryingReps = remember(repsLine) {
                        repsLine.size >= 2 && (repsLine.max()!! - repsLine.min()!!) > 0.1
                    }
                    // The y-axis is labelled with the lowest and highest trend values. The x-axis
                    // is labelled with the first and last trend sessions as days-ago text.
                    SpaceEvenlyMiniTrend(
                        trendPoints.map { value(it, metric) },
                        MaterialTheme.colorScheme.primary,
                        modifier = Modifier.fillMaxWidth().height(if (hasVaryingReps) 90.dp else 64.dp),
                        showEndDot = true,
                        yAxisLabels = listOf(
                            metric.formatAxis(trendPoints.minOf { value(it, metric) }),
                            metric.formatAxis(trendPoints.maxOf { value(it, metric) }),
                        ),
                        xAxisLabels = listOf(
                            com.lorroto.android.ui.common.RelativeTime.daysAgoLabel(trendPoints.first().endedAt),
                            com.lorroto.android.ui.common.RelativeTime.daysAgoLabel(trendPoints.last().endedAt),
                        ),
                    )
                }
            }
        }

        // A short record board of personal bests, read from all sessions.
        // Weights read in the unit the user logs weights in.
        val mostAdded = stringResource(R.string.most_added)
        // Each tile holds a label, a display value and an optional record date.
        val tiles: MutableList<Triple<String, String, Instant?>> = mutableListOf()
        // A missing record shows a dash instead of a value, and its tile has no date line.
        when (exercise.loadKind) {
            LoadKind.TIMED -> tiles += Triple(stringResource(R.string.longest_hold),
                records.longestDuration?.let { DurationFormat.short(it.value) } ?: "–", records.longestDuration?.date)
            // Cardio adds no record tiles, so only the session-count tile follows.
            LoadKind.CARDIO -> Unit
            LoadKind.BODYWEIGHT -> {
                tiles += Triple(stringResource(R.string.most_reps), records.mostReps?.value?.toString() ?: "–", records.mostReps?.date)
                // For bodyweight exercises the heaviest record is shown as added weight, and only
                // when such a record exists.
                records.heaviest?.let { tiles += Triple(mostAdded, weight(it.value), it.date) }
            }
            else -> {
                tiles += Triple(stringResource(R.string.heaviest), records.heaviest?.let { weight(it.value) } ?: "–", records.heaviest?.date)
                tiles += Triple(stringResource(R.string.est_1rm), records.estimatedOneRepMax?.let { weight(it.value) } ?: "–", records.estimatedOneRepMax?.date)
                tiles += Triple(stringResource(R.string.best_volume), records.bestVolume?.let { HomeFormat.volume(it.value, settings.unit) } ?: "–", records.bestVolume?.date)
                tiles += Triple(stringResource(R.string.most_reps), records.mostReps?.value?.toString() ?: "–", records.mostReps?.date)
            }
        }
        // Counts every session passed in, including those left out of the trend; this tile never
        // has a date.
        tiles += Triple(stringResource(R.string.sessions), sessions.size.toString(), null)

        val locale = currentLocale()
        // The formatter is rebuilt only when the locale changes. It formats instants in the
        // device's current default time zone.
        val dateFmt = remember(locale) {
            DateTimeFormatter.ofPattern(bestPattern("dMMMyy", locale), locale)
                .withZone(ZoneId.systemDefault())
        }
        // Splits the tiles into rows of two; for example, five tiles give rows of 2, 2 and 1.
        val pairs = tiles.chunked(2)
        pairs.forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { (label, value, date) ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShapeTile,
                        color = Gb.card(),
                    ) {
                        // Merging descendants makes accessibility services read the value, label
                        // and date as one tile.
                        Column(modifier = Modifier.padding(12.dp).semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Long values stay on one line and are cut with an ellipsis instead of
                            // wrapping.
                            Text(
                                value,
                                style = Gb.number(MaterialTheme.typography.titleLarge),
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            date?.let { Text(dateFmt.format(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                }
                // An odd final tile gets an empty slot beside it, so the two columns still align.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
