package com.lorroto.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.localPro
import com.lorroto.android.ui.ai.ExerciseQuestionDialog
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.InfoChip
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.ExerciseProgress
import com.lorroto.core.FreeTier
import com.lorroto.core.StoredData
import com.lorroto.core.displayName
import java.time.ZoneId
import kotlin.math.roundToInt

@Composable
fun ExerciseDetail(model: AppModel, exerciseId: String, requirePro: (ProFeature) -> Boolean) {
    // A missing id shows an empty state and returns early, so ExerciseDetailContent is only ever
    // reached with a non-null exercise.
    val exercise = model.library.exerciseById(exerciseId)
    if (exercise == null) {
        EmptyState(
            icon = Icons.Default.Info,
            title = stringResource(R.string.exercise_not_in_library),
            message = stringResource(R.string.exercise_not_in_library_message),
        )
        return
    }
    ExerciseDetailContent(model, model.data, exercise, requirePro)
}

@Composable
private fun ExerciseDetailContent(
    model: AppModel,
    data: StoredData,
    exercise: Exercise,
    requirePro: (ProFeature) -> Boolean,
    modifier: Modifier = Modifier,
    routineId: String? = null,
    routineExerciseId: String? = null,
) {
    var editingNote by remember { mutableStateOf(false) }
    var askAI by remember { mutableStateOf(false) }
    // Taken once when the screen enters composition, so the free-tier cut-off stays fixed while
    // the screen is open, even across recompositions.
    val now = remember { model.now() }
    val zone = remember { ZoneId.systemDefault() }
    // All logged sessions; the free tier may show only the recent ones, and the
    // difference drives the older-sessions card below.
    val allSessions =
        remember(data.workouts, exercise) {
            ExerciseProgress.sessions(
                ExerciseProgress.history(data.workouts, exercise.id, 300),
                exercise,
            )
        }
    val isPro = localPro.current
    // Recomputed when the Pro state flips, so upgrading reveals the full history without leaving
    // the screen.
    val sessions = remember(allSessions, isPro) {
        FreeTier.visibleSessions(allSessions, isPro, now, zone)
    }
    // Not remembered, so a note saved from the dialog shows up on the next recomposition.
    val note = note(data, exercise.id)

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Gb.screenPadding)
                .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // BoxWithConstraints supplies maxWidth, so the illustration is drawn as a square as wide
        // as the padded column.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            ExerciseIllustration(
                exercise = exercise,
                library = model.library,
                modifier = Modifier.size(maxWidth),
            )
        }
        // The attribution line appears only when the illustration comes from the REPDB source.
        if (model.library.imageSource(exercise) == ExerciseLibrary.ImageSource.REPDB) {
            Text(
                stringResource(R.string.illustration_repdb),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Chips for equipment, level and mechanic; missing values are skipped.
        val detailChips = listOfNotNull(exercise.equipment?.displayName, exercise.level?.displayName, exercise.mechanic?.displayName)
        if (detailChips.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                detailChips.forEach { InfoChip(it) }
            }
        }
        GbCard {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Percentage weights win when present. Otherwise a weight of exactly 1.0 stays at
                // full intensity and any other weight drops to 0.4, e.g. {chest: 1.0, triceps:
                // 0.5} becomes {chest: 1.0, triceps: 0.4}.
                MuscleMap(
                    intensities = exercise.percentageMuscleWeights ?: exercise.muscleWeights.mapValues { if (it.value == 1.0) 1.0 else 0.4 },
                    gender = data.settings.bodyGender,
                    modifier =
                        Modifier
                            .height(180.dp)
                            .then(if (exercise.primaryMuscles.isEmpty()) Modifier.fillMaxWidth() else Modifier.width(170.dp)),
                )
                // With no primary muscles the badges are skipped and the map takes the full row
                // width instead of 170dp.
                if (exercise.primaryMuscles.isNotEmpty()) {
                    MuscleBadges(
                        exercise.primaryMuscles,
                        exercise.secondaryMuscles,
                        exercise.percentageMuscleWeights,
                        stringResource(if (exercise.isRelaxation) R.string.relaxes else R.string.primary),
                        Modifier.weight(1f),
                    )
                }
            }
        }
        // Per-muscle % split, shown only when muscleDetails exists and is non-empty.
        exercise.muscleDetails?.takeIf { it.isNotEmpty() }?.let { MuscleBreakdown(it) }
        // Ask the AI coach about this exercise; requires Pro.
        if (!exercise.isCustom) {
            // The dialog opens only when requirePro returns true.
            GbCard(
                onClick = { if (requirePro(ProFeature.AI_COACH)) askAI = true },
                modifier = Modifier.testTag("askExercise"),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Chat, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(stringResource(R.string.ask_about_exercise), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    ProBadge()
                }
            }
        }
        ExerciseProgressSection(exercise, sessions, data.settings.weight)
        // Older sessions outside the free window; hidden when nothing is held back.
        if (allSessions.size > sessions.size) {
            GbCard(
                onClick = { requirePro(ProFeature.HISTORY) },
                modifier = Modifier.testTag("olderProgressPro"),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.History, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(pluralStringResource(R.plurals.n_older_sessions, allSessions.size - sessions.size, allSessions.size - sessions.size), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    ProBadge()
                }
            }
        }
        GbCard(onClick = { editingNote = true }, modifier = Modifier.testTag("exerciseNote")) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Outlined.StickyNote2, null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    note ?: stringResource(R.string.add_note_hint),
                    modifier = Modifier.weight(1f),
                    color =
                        if (note == null) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    style = MaterialTheme.typography.bodyLarge,
                )
                Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (exercise.instructions.isNotEmpty()) {
            SectionHeader(stringResource(R.string.how_to))
            GbCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    exercise.instructions.forEachIndexed { i, step ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.size(22.dp).background(Gb.card2(), CircleShape), contentAlignment = Alignment.Center) {
                                // Steps are numbered from 1 for display.
                                Text("${i + 1}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                            Text(step, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
    if (askAI) {
        ExerciseQuestionDialog(model, exercise.id, routineId, routineExerciseId, onDismiss = { askAI = false })
    }
    if (editingNote) {
        // A missing note opens the editor empty. Saving stores the text and then closes the
        // dialog.
        NoteEditorDialog(exercise.name, note ?: "", { editingNote = false }) { model.saveNote(exercise.id, it); editingNote = false }
    }
}

@Composable
private fun ExerciseProgressSection(
    exercise: Exercise,
    sessions: List<ExerciseSessionLog>,
    weightUnit: WeightUnit,
) {
    // With no sessions the whole section renders nothing. The last element is taken as the latest,
    // so the list is expected oldest first.
    val latest = sessions.lastOrNull() ?: return
    // This is the second-to-last session, or null when only one session exists. DeltaBadge then
    // gets no previous text to compare against.
    val previous = sessions.dropLast(1).lastOrNull()

    // The average is taken over every set of every visible session and skips sets with no rest
    // recorded. It is null when no set has rest, e.g. rests 60 and 90 give 75, and rests 60, 90
    // and 100 give 83.33, rounded to 83.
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
                    DeltaBadge(latestTopSetText, latest.topSetDelta, previous?.let { topSetText(it, weightUnit) }, estimated = false)
                    if (isDoubleProgression(latest, previous, exercise)) {
                        InfoChip(
                            stringResource(R.string.double_progression_up_chip),
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
            }
        }

        // The seed line appears only when seededEstimateText returns text.
        seededEstimateText(latest, weightUnit)?.let { seedText ->
            Text(
                seedText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                ReadOnlyChip(
                    text = stringResource(R.string.bodyweight_reps_format, latest.bestReps ?: 0, if (latest.maxVolume > 0) fmt1(latest.maxVolume) else "–"),
                    icon = null,
                    selected = false,
                    modifier = Modifier.testTag("expected1rm"),
                )
            }
            // The rest chip is left out entirely when no set recorded rest, instead of showing an
            // empty value.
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

@Composable
private fun ReadOnlyChip(
    text: String,
    icon: ImageVector?,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The chip is disabled with a no-op click so it reads as display only. The disabled colours
    // are overridden so it is not greyed out, and selected chips keep the primary colours.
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

@Composable
private fun NoteEditorDialog(
    exerciseName: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded once from initial while the dialog stays shown. Closing it removes it from
    // composition, so reopening starts again from the current note. Cancel discards whatever was
    // typed.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(exerciseName) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                minLines = 4,
                placeholder = { Text(stringResource(R.string.note_placeholder)) },
            )
        },
        confirmButton = { TextButton({ onSave(value) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
fun CoachingTipRow(
    tip: CoachingTip,
    modifier: Modifier = Modifier,
) {
    // The when covers every tone, so adding a CoachingTone value requires a colour and icon here.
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
        // The primary line is always drawn, since the caller only shows badges when primary
        // muscles exist. The secondary line is omitted when that list is empty.
        if (secondary.isNotEmpty()) MuscleLine(stringResource(R.string.secondary), secondary, MuscleCategory.SECONDARY, percentages)
    }
}
