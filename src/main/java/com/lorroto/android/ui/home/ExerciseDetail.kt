/*
 * Shows one exercise's details through several entry points: a navigation route screen with its
 * own top bar, a full-screen dialog with an optional action button, and a bare body for embedding.
 * Each one falls through to ExerciseDetailContent once the exercise is found and the stored data
 * has loaded. That content stacks the illustration, detail chips, a muscle map with badges, an
 * optional percentage breakdown, a Pro-gated question card, the progress section, a Pro-gated card
 * for held-back sessions, the note card and numbered instructions. The progress section picks its
 * metrics from the exercise's load kind and keeps the chosen one in state that the card's dropdown
 * writes. It then hands (date, value) pairs to a Canvas line chart, with record tiles below.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.EmptyState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.testTag
import com.lorroto.core.Exercise
import com.lorroto.core.StoredData
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import com.lorroto.core.displayName
import java.time.ZoneId
import kotlin.math.roundToInt
import androidx.compose.ui.semantics.semantics
import com.lorroto.android.ui.common.BodyColors
import com.lorroto.core.Muscle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import com.lorroto.core.MuscleDetail
import kotlin.ranges.coerceIn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import com.lorroto.core.DurationFormat
import com.lorroto.core.ExerciseSessionStat
import com.lorroto.core.LoadKind
import com.lorroto.core.WeightEntrySettings
import java.time.Instant
import java.time.format.DateTimeFormatter
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import com.lorroto.android.number
import com.lorroto.core.LoadDisplay
import android.text.format.DateFormat
import java.util.Locale
import androidx.compose.foundation.Canvas
import kotlin.Pair
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

/**
 * Navigation destination for one exercise. The title falls back to a generic label when the id
 * does not resolve, and the back arrow calls the navigator's back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseDetailRouteScreen(
    model: AppModel,
    nav: Navigator,
    exerciseId: String,
    routineId: String? = null,
    routineExerciseId: String? = null,
) {
    // Nothing is drawn until the stored data has loaded. The early return leaves the screen blank
    // rather than showing the empty state, which is kept for an id that the model cannot resolve.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val exercise = model.exercise(exerciseId)
    // The pinned behaviour is wired to the Scaffold through nestedScroll below. Without that
    // modifier the top bar would not react to content scrolling beneath it.
    val scroll = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text(exercise?.name ?: stringResource(R.string.exercise), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = nav::back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.back)) } },
                scrollBehavior = scroll,
            )
        },
    ) { padding ->
        if (exercise == null) {
            EmptyState(Icons.AutoMirrored.Outlined.HelpOutline, stringResource(R.string.exercise_not_found), stringResource(R.string.exercise_removed_from_library), Modifier.padding(padding))
        } else {
            // Only this entry point passes the routine ids, so the question dialog gets routine
            // context here and nulls from the other wrappers. Pro checks go through the model's
            // requirePro.
            ExerciseDetailContent(
                model,
                data,
                exercise,
                { model.requirePro(it) },
                Modifier.padding(padding),
                routineId,
                routineExerciseId,
            )
        }
    }
}


private const val SECONDARY_SHADE = 0.4

/**
 * Shared by the record tiles and the illustration, so their corners match.
 */
private val RoundedCornerShapeTile = RoundedCornerShape(18.dp)

// Dialog wrapper that lays out the top bar, the optional use button and the exercise body.
@Composable
fun ExerciseDetailsDialogContent(
    exercise: Exercise?,
    useLabel: String? = null,
    onUse: (() -> Unit)? = null,
    onClose: () -> Unit,
    model: AppModel,
    data: StoredData,
    onProFeature: (ProFeature) -> Boolean,
) {
    Scaffold(
        topBar = {
            DialogTopBar(
                exercise?.name ?: stringResource(R.string.exercise),
                onClose,
                stringResource(R.string.close),
            )
        },
        bottomBar = {
            if (useLabel != null) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The button is disabled, not hidden, when a label comes without a callback.
                    // The whole bar is left out only when useLabel is null.
                    Button(
                        onClick = { onUse?.invoke() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .height(52.dp)
                            .testTag("useExercise"),
                        enabled = onUse != null,
                    ) {
                        Text(useLabel)
                    }
                }
            }
        },
    ) {
        // The exercise may be null here because the caller passes the lookup result straight
        // through. A missing exercise therefore still opens the dialog, showing the not-found
        // state.
        if (exercise == null) {
            EmptyState(
                Icons.AutoMirrored.Outlined.HelpOutline,
                stringResource(R.string.exercise_not_found),
                stringResource(R.string.exercise_removed_from_library),
                Modifier.padding(it),
            )
        } else {
            ExerciseDetailContent(
                model,
                data,
                exercise,
                onProFeature,
                Modifier.padding(it),
            )
        }
    }
}

/**
 * Embeddable body without a Scaffold. Pro checks use the requirePro callback the caller supplies.
 */
@Composable
fun ExerciseDetail(model: AppModel, exerciseId: String, requirePro: (ProFeature) -> Boolean) {
    val exercise = model.exercise(exerciseId)
    // The library lookup runs before the data check, so a missing exercise shows its message even
    // while data is loading. If the exercise exists but data is still null, the last line returns
    // with nothing drawn.
    if (exercise == null) {
        EmptyState(
            icon = Icons.Default.Info,
            title = stringResource(R.string.exercise_not_in_library),
            detail = stringResource(R.string.exercise_not_in_library_message),
        )
        return
    }
    ExerciseDetailContent(model, model.data.collectAsStateWithLifecycle().value ?: return, exercise, requirePro)
}

/**
 * Builds the scrolling body shared by every entry point. It also owns the open flags for the note
 * editor and the question dialog, which are emitted after the Column.
 */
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
    // Both flags are remembered in this composition, so leaving the screen discards an open editor
    // or question dialog.
    var editingNote by remember { mutableStateOf(false) }
    var askAI by remember { mutableStateOf(false) }
    // The current time and zone are captured once, on first composition, and reused by the
    // free-tier filter. The visible window therefore does not shift while the screen stays open.
    val now = remember { model.now() }
    val zone = remember { ZoneId.systemDefault() }
    // All logged sessions; the free tier may show only the recent ones, and the
    // difference drives the older-sessions card below.
    val allSessions =
        remember(data.workouts, exercise) {
            // Recomputed only when the workout list or the exercise changes. history narrows the
            // workouts to this exercise id, and sessions turns them into per-session stats.
            ExerciseProgress.sessions(
                ExerciseProgress.history(data.workouts, exercise.id, 300),
                exercise,
            )
        }
    val isPro = localPro.current
    // Keyed on the Pro state as well, so a change in it refilters the list without leaving the
    // screen.
    val sessions = remember(allSessions, isPro) {
        FreeTier.visibleSessions(allSessions, isPro, now, zone)
    }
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
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // maxWidth from BoxWithConstraints sets both width and height, so the illustration is
            // a square as wide as the column.
            ExerciseIllustration(
                exercise = exercise,
                library = model.library,
                modifier = Modifier.size(maxWidth),
            )
        }
        // The attribution caption appears only for images the library reports as coming from
        // REPDB.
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
                // Percentage weights are used as they are when present. Otherwise a weight of
                // exactly 1.0 stays full and every other weight is flattened to 0.4, so {chest:
                // 1.0, triceps: 0.5} becomes {chest: 1.0, triceps: 0.4}. With no primary muscles
                // the map takes the full row width, since no badges sit beside it.
                MuscleMap(
                    intensities = exercise.percentageMuscleWeights ?: exercise.muscleWeights.mapValues { if (it.value == 1.0) 1.0 else 0.4 },
                    gender = data.settings.bodyGender,
                    modifier =
                        Modifier
                            .height(180.dp)
                            .then(if (exercise.primaryMuscles.isEmpty()) Modifier.fillMaxWidth() else Modifier.width(170.dp)),
                )
                if (exercise.primaryMuscles.isNotEmpty()) {
                    // The block title reads "relaxes" for relaxation exercises and "primary"
                    // otherwise. weight(1f) gives the badges whatever width the 170 dp map leaves.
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
            // The question dialog flag is set only when requirePro returns true; on false the tap
            // changes nothing on this screen. Custom exercises get no card at all.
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
        // The chart and the records see only the visible sessions, so free-tier users get progress
        // and bests from the allowed window.
        ExerciseProgressSection(exercise, sessions, data.settings.weight)
        // Older sessions outside the free window; hidden when nothing is held back.
        if (allSessions.size > sessions.size) {
            // A tap only calls requirePro with HISTORY. Its result is ignored, so this card never
            // changes this screen's own state.
            GbCard(
                onClick = { requirePro(ProFeature.HISTORY) },
                modifier = Modifier.testTag("olderProgressPro"),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.History, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    // With 12 sessions logged and 8 visible, the count is 4. The same number picks
                    // the plural form and fills its placeholder.
                    Text(pluralStringResource(R.plurals.n_older_sessions, allSessions.size - sessions.size, allSessions.size - sessions.size), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    ProBadge()
                }
            }
        }
        GbCard(onClick = { editingNote = true }, modifier = Modifier.testTag("exerciseNote")) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Outlined.StickyNote2, null, tint = MaterialTheme.colorScheme.primary)
                // A null note shows the add-note hint in the muted colour. Any non-null note is
                // shown as written in the normal colour.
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
        // The header and card are skipped entirely for an empty instruction list. Steps are
        // numbered from 1 using their index.
        if (exercise.instructions.isNotEmpty()) {
            SectionHeader(stringResource(R.string.how_to))
            GbCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    exercise.instructions.forEachIndexed { i, step ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.size(22.dp).background(Gb.card2(), CircleShape), contentAlignment = Alignment.Center) {
                                Text("${i + 1}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                            Text(step, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
    // The dialogs are siblings of the scrolling Column, not children of it, so they show over the
    // content rather than inside the scroll.
    if (askAI) {
        ExerciseQuestionDialog(model, exercise.id, routineId, routineExerciseId, onDismiss = { askAI = false })
    }
    if (editingNote) {
        // The editor starts from the current note, or from an empty string when there is none.
        // Saving writes through the model and then closes; dismissing closes without writing.
        NoteEditorDialog(exercise.name, note ?: "", { editingNote = false }) { model.setExerciseNote(exercise.id, it); editingNote = false }
    }
}

/**
 * Modal editor for the exercise note, titled with the exercise name. It hands the field's text to
 * onSave only when the save button is pressed.
 */
@Composable
private fun NoteEditorDialog(
    exerciseName: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The field is seeded from initial once and not re-keyed. A change to initial while the dialog
    // is open does not overwrite the user's edits, and dismissing drops them with the dialog.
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

/**
 * Right-aligned badge blocks: primary muscles always, and secondary muscles only when that list is
 * not empty.
 */
@Composable
private fun MuscleBadges(primary: List<Muscle>, secondary: List<Muscle>, weights: Map<Muscle, Double>?, primaryTitle: String, modifier: Modifier) {
    // One titled block of badges; shade is the fallback heat when a muscle has no weight.
    @Composable
    fun group(title: String, muscles: List<Muscle>, shade: Double) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            Text(
                text = title.uppercase(currentLocale()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                muscles.forEach { m ->
                    Surface(shape = CircleShape, color = Gb.card2()) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The dot uses the muscle's own weight when the map has one, and falls
                            // back to the group shade otherwise. Text colour depends only on the
                            // group: full for primary (shade 1.0), muted for secondary.
                            val heat = weights?.get(m) ?: shade
                            Box(Modifier.size(8.dp).background(BodyColors.heat(heat), CircleShape))
                            Text(
                                m.displayName,
                                color = if (shade == 1.0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
    }

    // Merging descendants makes a screen reader announce the whole badge block as one item.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {}.testTag("muscleBadges"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.End
    ) {
        // Primary uses shade 1.0 and secondary 0.4, matching the flattened values the muscle map
        // uses when there are no percentages.
        group(title = primaryTitle, muscles = primary, shade = 1.0)
        if (secondary.isNotEmpty()) {
            group(title = stringResource(R.string.secondary), muscles = secondary, shade = 0.4)
        }
    }
}

// The per-muscle breakdown: name + role on one row, with a proportional share bar underneath
// whenever we have a percentage.
@Composable
private fun ColumnScope.MuscleBreakdownContent(muscles: List<MuscleDetail>, allMuscles: List<MuscleDetail>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each detail gets its own merged semantics node, so its name, role and bar are read
        // together.
        muscles.forEach { detail ->
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) { },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Text(
                        text = detail.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = detail.role.displayName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                val share = detail.share
                // Relaxing muscles never get a bar, even when they have a share. The share is a
                // percentage, so 35 fills 0.35 of the track, and values outside 0 to 100 are
                // clamped; 120 fills the whole track.
                if (share != null && detail.role != MuscleDetail.Role.RELAX) {
                    // A thin proportional bar filled in the primary colour.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .background(Gb.card2(), CircleShape),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth((share / 100f).coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(MaterialTheme.colorScheme.primary, CircleShape),
                        )
                    }
                }
            }
        }

        // Footnote explaining the role tags, shown only for the criteria in play.
        val caption = when {
            // Relaxation takes precedence, so a relaxation-only exercise still gets its caption.
            allMuscles.any { it.role == MuscleDetail.Role.RELAX } -> stringResource(R.string.relaxation_caption)
            // Otherwise the involvement caption appears when any muscle has a share. With neither
            // condition met, there is no footnote.
            allMuscles.any { it.share != null } -> stringResource(R.string.involvement_caption)
            else -> null
        }
        if (caption != null) {
            Text(
                caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Shows the metric chart card and the record tiles. The chart needs a usable metric and at least
 * two positive points; the tiles always include at least the session count.
 */
@Composable
private fun ExerciseProgressSection(exercise: Exercise, sessions: List<ExerciseSessionStat>, settings: WeightEntrySettings) {
    // The metric choice and the records, driven by how the work is measured.
    val metrics: List<ProgressMetric> = when (exercise.loadKind) {
        // Timed work plots duration only. Cardio has no metrics, so neither chart nor picker
        // appears. Bodyweight offers reps and heaviest, and every other load kind gets 1RM,
        // heaviest and volume, with the first entry as the default.
        LoadKind.TIMED -> listOf(ProgressMetric.DURATION)
        LoadKind.CARDIO -> emptyList()
        LoadKind.BODYWEIGHT -> listOf(ProgressMetric.REPS, ProgressMetric.HEAVIEST)
        else -> listOf(ProgressMetric.ONE_REP_MAX, ProgressMetric.HEAVIEST, ProgressMetric.VOLUME)
    }
    // Starts at the first entry of metrics, the default. Keying on exercise.id resets the choice
    // when another exercise is shown, so a metric picked for one load kind never carries over.
    // CARDIO has no metrics, so there is no metric then.
    val chosen = remember(exercise.id) { mutableStateOf(metrics.firstOrNull() ?: ProgressMetric.ONE_REP_MAX) }
    // A stored choice that is not in the list becomes null, which hides the chart. For cardio the
    // fallback ONE_REP_MAX is never in the empty list, so the metric is always null there.
    val metric = chosen.value.takeIf { it in metrics }

    // These local helpers close over settings and exercise, so the trend filter and the weight
    // tiles convert loads the same way the chart does.
    fun weight(kg: Double): String = weightText(settings, exercise, kg)
    fun value(stat: ExerciseSessionStat, progressMetric: ProgressMetric): Double = progressMetric.value(settings, exercise, stat)

    // Sessions whose value for the metric is zero or below are dropped. For example, values 0, 60
    // and 62.5 leave two points, which is enough for a chart. A null metric gives an empty list.
    val trendPoints = sessions.filter { metric != null && value(it, metric) > 0.0 }
    // Records are recomputed only when the session list changes, not when the chosen metric
    // changes.
    val records = remember(sessions) { ExerciseProgress.records(sessions) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // At least two points are needed to draw a line, and the chart reads the first and last.
        if (metric != null && trendPoints.size > 1) {
            // chosen is passed in as state, so a pick in the card's dropdown updates the metric
            // read above on the next recomposition.
            GbCard { progressCardContent(trendPoints, metric, exercise, settings, metrics, chosen) }
        }

        // A short record board of personal bests, read from all sessions.
        // Weights read in the unit the user logs weights in.
        val mostAdded = stringResource(R.string.most_added)
        // Each tile holds a label, the value text, and the date of the record, or null when no
        // date applies.
        val tiles: MutableList<Triple<String, String, Instant?>> = mutableListOf()
        when (exercise.loadKind) {
            // A missing record shows a dash with no date line; the same rule holds for every
            // record tile below except the added-weight one.
            LoadKind.TIMED -> tiles += Triple(stringResource(R.string.longest_hold),
                records.longestDuration?.let { DurationFormat.short(it.value) } ?: "–", records.longestDuration?.date)
            LoadKind.CARDIO -> Unit
            LoadKind.BODYWEIGHT -> {
                tiles += Triple(stringResource(R.string.most_reps), records.mostReps?.value?.toString() ?: "–", records.mostReps?.date)
                // The added-weight tile is added only when a heaviest record exists, instead of
                // showing a dash.
                records.heaviest?.let { tiles += Triple(mostAdded, weight(it.value), it.date) }
            }
            else -> {
                tiles += Triple(stringResource(R.string.heaviest), records.heaviest?.let { weight(it.value) } ?: "–", records.heaviest?.date)
                tiles += Triple(stringResource(R.string.est_1rm), records.estimatedOneRepMax?.let { weight(it.value) } ?: "–", records.estimatedOneRepMax?.date)
                // Volume is formatted by HomeFormat.volume in the user's unit rather than through
                // weightText, so it skips the load-kind display conversion.
                tiles += Triple(stringResource(R.string.best_volume), records.bestVolume?.let { HomeFormat.volume(it.value, settings.unit) } ?: "–", records.bestVolume?.date)
                tiles += Triple(stringResource(R.string.most_reps), records.mostReps?.value?.toString() ?: "–", records.mostReps?.date)
            }
        }
        // The session count is always the last tile and has no date. For cardio it is the only
        // tile.
        tiles += Triple(stringResource(R.string.sessions), sessions.size.toString(), null)

        val locale = currentLocale()
        val dateFmt = remember(locale) {
            // The skeleton asks for day, abbreviated month and two-digit year, arranged in the
            // locale's preferred order. The formatter is rebuilt only when the locale changes.
            DateTimeFormatter.ofPattern(bestPattern("dMMMyy", locale), locale)
                .withZone(ZoneId.systemDefault())
        }
        // Example: a weighted exercise has five tiles, giving rows of 2, 2 and 1. A bodyweight
        // exercise without a heaviest record has two tiles and a single row.
        val pairs = tiles.chunked(2)
        pairs.forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { (label, value, date) ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShapeTile,
                        color = Gb.card(),
                    ) {
                        Column(modifier = Modifier.padding(12.dp).semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The value is kept to one unwrapped line and ellipsized, so a long
                            // weight cannot grow the tile's height.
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

// Progress section of the exercise detail screen: helpers that turn stored loads and
// session stats into displayed values, and the card body that lays out the progress
// title, the metric dropdown, the line chart and the caption below it.

/** Converts a stored load into the value shown for this exercise's load kind. */
private fun displayLoad(exercise: Exercise, settings: WeightEntrySettings, value: Double): Double =
    LoadDisplay.displayValue(value, exercise.loadKind, settings.defaultBarWeight, settings)

/** Formats a stored load as a rounded weight in the user's unit. */
private fun weightText(settings: WeightEntrySettings, exercise: Exercise, value: Double): String =
    HomeFormat.weight(number(HomeFormat.rounded1(displayLoad(exercise, settings, value))), settings.unit)

/** @return the value of this metric for one session, as plotted on the progress chart. */
private fun ProgressMetric.value(settings: WeightEntrySettings, exercise: Exercise, stat: ExerciseSessionStat): Double =
    when (this) {
        // 1RM and heaviest go through displayLoad, like the tiles. Volume is only converted from
        // kg to the user's unit. Reps and duration are plotted as raw counts.
        ProgressMetric.ONE_REP_MAX -> displayLoad(exercise, settings, stat.estimatedOneRepMax)
        ProgressMetric.HEAVIEST -> displayLoad(exercise, settings, stat.heaviest)
        ProgressMetric.VOLUME -> settings.unit.fromKg(stat.volume)
        ProgressMetric.REPS -> stat.mostReps.toDouble()
        ProgressMetric.DURATION -> stat.longestDuration.toDouble()
    }

/**
 * Card body for the chart. It needs a non-empty session list, since LineChart reads the first and
 * last points. The caller passes only the filtered trend points.
 */
@Composable
private fun ColumnScope.progressCardContent(
    sessions: List<ExerciseSessionStat>,
    metric: ProgressMetric,
    exercise: Exercise,
    settings: WeightEntrySettings,
    availableMetrics: List<ProgressMetric>,
    metricState: MutableState<ProgressMetric>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.progress),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The metric picker only shows when there is more than one metric to choose from.
            if (availableMetrics.size > 1) {
                // The open flag exists only while the picker is shown, that is, when there are two
                // or more metrics.
                var metricMenuOpen by remember { mutableStateOf(false) }
                // The Box anchors the dropdown menu to the button.
                Box(contentAlignment = Alignment.TopStart) {
                    // The screen-reader text wraps the metric title in metric_x, while the visible
                    // label is the bare title.
                    val description = stringResource(R.string.metric_x, stringResource(metric.title))
                    SmallTextButton(
                        stringResource(metric.title),
                        { metricMenuOpen = true },
                        Modifier.semantics { contentDescription = description },
                        Icons.Default.UnfoldMore,
                    )
                    DropdownMenu(expanded = metricMenuOpen, onDismissRequest = { metricMenuOpen = false }) {
                        // Picking an option writes the state owned by ExerciseProgressSection and
                        // closes the menu. The chart shows the new metric after recomposition.
                        availableMetrics.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(stringResource(option.title)) },
                                onClick = {
                                    metricState.value = option
                                    metricMenuOpen = false
                                },
                            )
                        }
                    }
                }
            }
        }

        // Values come from the same function the trend filter used, so every plotted point here is
        // above zero.
        val appearances = sessions.map { it.date to metric.value(settings, exercise, it) }
        LineChart(appearances, stringResource(metric.title))

        // The load column title is lower-cased into the 1RM and heaviest captions. The volume
        // caption takes the unit symbol instead.
        val loadTitle = LoadDisplay.columnTitle(exercise.loadKind, settings).lowercase(currentLocale())
        val unitSymbol = HomeFormat.unitSymbol(settings.unit)
        val captionForPlottedMetric = when (metric) {
            ProgressMetric.ONE_REP_MAX -> stringResource(R.string.metric_1rm_caption, loadTitle)
            ProgressMetric.HEAVIEST -> stringResource(R.string.metric_heaviest_caption, loadTitle)
            ProgressMetric.VOLUME -> stringResource(R.string.metric_volume_caption, unitSymbol)
            ProgressMetric.REPS -> stringResource(R.string.metric_reps_caption)
            ProgressMetric.DURATION -> stringResource(R.string.metric_duration_caption)
        }
        Text(
            captionForPlottedMetric,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Progress metric dropdown menu items, their click handling, and a locale date pattern helper.

private fun isMenuExpanded(expanded: MutableState<Boolean>): Boolean {
    return expanded.value
}

private fun setMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

@Composable
private fun ColumnScope.dropdownMenuItems(
    metrics: List<ProgressMetric>,
    selectedMetric: MutableState<ProgressMetric>,
    currentMetric: ProgressMetric,
    expanded: MutableState<Boolean>
) {
    metrics.forEach { metric ->
        DropdownMenuItem(
            text = { Text(stringResource(metric.title)) },
            onClick = remember(selectedMetric, metric) { { onMetricClick(metric, selectedMetric, expanded) } },
            // Only the currently selected metric shows the trailing check mark
            trailingIcon = if (metric == currentMetric) checkIcon else null
        )
    }
}

private fun onMetricClick(
    metric: ProgressMetric,
    selectedMetric: MutableState<ProgressMetric>,
    expanded: MutableState<Boolean>
) {
    setProgressMetric(selectedMetric, metric)
    setMenuExpanded(expanded, false)
}

/**
 * Delegates to Android's DateFormat, which reorders the skeleton's fields and adds punctuation for
 * the locale. One skeleton therefore gives day-month order in some locales and month-day in
 * others.
 */
fun bestPattern(skeleton: String, locale: Locale): String = DateFormat.getBestDateTimePattern(locale, skeleton)

// Line of values over time, labelled with the highest and lowest values and the first and last dates.
@Composable
private fun LineChart(points: List<Pair<Instant, Double>>, label: String) {
    val line = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    // maxOf, minOf, first and last throw on an empty list, so at least one point is required. The
    // time range comes from the first and last points, so the points are expected in time order.
    val maxV = points.maxOf { it.second }
    val minV = points.minOf { it.second }
    val xMin = points.first().first.toEpochMilli().toDouble()
    val xMax = points.last().first.toEpochMilli().toDouble()

    val locale = currentLocale()
    val fmt = remember(locale) {
        DateTimeFormatter.ofPattern(bestPattern("dMMM", locale), locale)
            .withZone(ZoneId.systemDefault())
    }

    // The description carries the point count, the label, and the first and last values rounded to
    // one decimal. The merged column is then read out as one summary.
    val desc = pluralStringResource(
        R.plurals.chart_description, points.size, label,
        points.size, number(HomeFormat.rounded1(points.first().second)),
        number(HomeFormat.rounded1(points.last().second))
    )
    Column(Modifier.semantics(mergeDescendants = true) { contentDescription = desc }) {
        Row(verticalAlignment = Alignment.Top) {
            // The axis labels sit in a column as tall as the canvas. SpaceBetween pins the maximum
            // to the top and the minimum to the bottom, near the outer grid lines.
            Column(
                modifier = Modifier.height(170.dp).padding(end = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    number(HomeFormat.rounded1(maxV)),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    number(HomeFormat.rounded1(minV)),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Canvas(modifier = Modifier.weight(1f).height(170.dp)) {
                drawLineChart(maxV, minV, xMax, xMin, points, line, grid, this)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 28.dp)
        ) {
            // The first date takes the row's spare width, which pushes the last date to the right
            // edge.
            Text(
                fmt.format(points.first().first), modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                fmt.format(points.last().first),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Draws into the scope passed in. The value and time extremes are precomputed by LineChart, so the
 * same extremes label the axis and place the points.
 */
private fun drawLineChart(
    maxValue: Double,
    minValue: Double,
    maxTime: Double,
    minTime: Double,
    values: List<Pair<Instant, Double>>,
    lineColor: Color,
    gridColor: Color,
    scope: DrawScope
) = with(scope) {
    // The inset keeps the end dots and round caps from being cut off at the canvas edges.
    val padding = 6.dp.toPx()
    // An empty range falls back to 1 so a single point or flat series still draws.
    val valueRange = (maxValue - minValue).takeIf { it > 0.0 } ?: 1.0
    val timeRange = (maxTime - minTime).takeIf { it > 0.0 } ?: 1.0

    // Maps a (time, value) point into the padded canvas area, with larger values drawn higher.
    fun positionOf(point: Pair<Instant, Double>): Offset {
        // Example: width 300, height 170, padding 6, min 50, max 70. A point valued 60 halfway
        // through the time span lands at x = 6 + 288 × 0.5 = 150 and y = 170 − 6 − 158 × 0.5 = 85.
        // A flat series lies on the bottom line, because every value minus minValue is 0.
        val x = (padding + (size.width - 2 * padding) * ((point.first.toEpochMilli() - minTime) / timeRange)).toFloat()
        val y = (size.height - padding - (size.height - 2 * padding) * ((point.second - minValue) / valueRange)).toFloat()
        return Offset(x, y)
    }

    // Three grid lines are drawn: the top and bottom ones sit where the maximum and minimum values
    // are placed, and the middle one is at half height.
    listOf(padding, size.height / 2f, size.height - padding).forEach { y ->
        drawLine(color = gridColor, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
    }

    val path = Path()
    // The first point starts the path and each later point connects in list order, so the list
    // order fixes the shape of the line.
    values.forEachIndexed { index, point ->
        val pos = positionOf(point)
        if (index == 0) path.moveTo(pos.x, pos.y) else path.lineTo(pos.x, pos.y)
    }
    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    // The dots are drawn after the path, so they sit on top of the line.
    values.forEach { point ->
        drawCircle(color = lineColor, radius = 3.5.dp.toPx(), center = positionOf(point))
    }
}

private fun setNoteText(state: MutableState<String>, value: String) { state.value = value }

private fun setProgressMetric(state: MutableState<ProgressMetric>, metric: ProgressMetric) { state.value = metric }

/** The exercise's details over the current screen, with an optional action such as "Use this exercise". */
@Composable
fun ExerciseDetailsDialog(
    model: AppModel,
    exerciseId: String,
    onDismiss: () -> Unit,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Shows nothing until stored data loads. The exercise lookup happens inside the content, so an
    // unknown id still opens the dialog with its not-found state.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val requirePro = rememberLocalPro()
    FullScreenDialog(onDismiss) {
        ExerciseDetailsDialogContent(model.exercise(exerciseId), actionLabel, onAction, onDismiss, model, data, requirePro)
    }
}

/**
 * The exercise's first picture. The placeholder icon underneath shows while it loads, when the
 * exercise has none, or when it cannot be fetched (offline).
 */
@Composable
private fun ExerciseIllustration(exercise: Exercise, library: ExerciseLibrary, modifier: Modifier) {
    // The URL is remembered per exercise, so the library is not asked again on every
    // recomposition. Only the first URL is used.
    val url = remember(exercise) { library.imageUrls(exercise).firstOrNull() }
    // Clipping comes before the background, so the rounded corners apply to both the background
    // and the loaded image.
    Box(modifier.clip(RoundedCornerShapeTile).background(Gb.card2()), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.FitnessCenter, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        // The image is drawn after the icon in the same Box, covering it once loaded.
        // ContentScale.Fit keeps the whole picture visible, so a non-square picture leaves the
        // background showing at its sides.
        url?.let { AsyncImage(it, exercise.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}

@Composable
private fun MuscleBreakdown(muscles: List<MuscleDetail>) {
    SectionHeader(stringResource(R.string.muscle_breakdown))
    // The same list is passed as both arguments, so the footnote is chosen from exactly the rows
    // that are shown.
    GbCard(modifier = Modifier.testTag("muscleBreakdown")) { MuscleBreakdownContent(muscles, muscles) }
}

/** The locale the UI is shown in (the first configured one). */
@Composable
internal fun currentLocale(): Locale = LocalConfiguration.current.locales[0]
