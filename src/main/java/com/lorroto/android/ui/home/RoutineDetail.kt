/*
 * Renders the detail screen for one routine. It reads the stored data from the app model and finds
 * the routine by id, then shows either a not-found scaffold or a collapsing app bar with edit,
 * duplicate and delete actions. Below the bar is a scrolling list with a summary, the muscle-load
 * map, weekly insights and the exercise blocks, plus a bottom bar that starts a workout. Flags
 * that show dialogs live in state inside RoutineDetail and are set by menu items and child
 * callbacks. The dialogs are composed after the Scaffold so they overlay it. When the review
 * dialog's callback hands back a routine, it is kept in lastReview, and the bottom bar turns it
 * into an undo bar that saves that routine again.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.ai.AIUndoBar
import com.lorroto.android.ui.ai.RoutineReviewDialog
import com.lorroto.android.ui.common.ChipStyle
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.InfoChip
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.android.ui.workout.startWorkout
import com.lorroto.core.MuscleLoad
import com.lorroto.core.Muscle
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.SetType
import com.lorroto.core.StoredData
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.TrainingInsight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.draw.drawBehind

/**
 * Screen entry point for one routineId; the screen renders nothing until the model has data, and
 * renders the not-found layout when the id matches no routine.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutineDetail(model: AppModel, nav: Navigator, routineId: String) {
    // Collection follows the lifecycle, so the screen only recomposes from model updates while it
    // is at least started; a null snapshot returns before anything is emitted.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // Null when no stored routine has this id, for example right after it was deleted while this
    // screen is still composed; that case goes to the not-found scaffold below.
    val routine = data.routines.firstOrNull { it.id == routineId }
    // The three dialog flags use rememberSaveable, so an open editor, review or delete prompt
    // survives a configuration change.
    var showEditor by rememberSaveable { mutableStateOf(false) }
    var showDeleteConfirm by rememberSaveable { mutableStateOf(false) }
    var showReview by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the flags above, so the undo offer is dropped on configuration change
    // or when the screen leaves composition.
    var lastReview by remember { mutableStateOf<Routine?>(null) }
    // The app bar collapses as the list scrolls up and expands only when it is scrolled back to
    // the top; it is wired in through the Scaffold's nestedScroll modifier.
    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    if (routine == null) {
        Scaffold(
            topBar = { TopAppBar({ RoutineNotFoundTitle() }, navigationIcon = { IconButton(onClick = nav::back) { BackIcon() } }) },
            content = { padding -> RoutineNotFoundContent(padding) },
        )
        // Stops here so neither the main Scaffold nor any dialog is composed for a missing
        // routine.
        return
    }

    // Any active workout, whichever routine it came from, disables the start button and switches
    // its label.
    val activeInProgress = data.active != null
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            MediumTopAppBar(
                title = { Text(routine.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = nav::back) { BackIcon() } },
                scrollBehavior = scroll,
                actions = {
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { menu = true }, modifier = Modifier.testTag("routineMenu")) { MoreVertIcon() }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Each menu item closes the menu first, so it is not left expanded
                            // under a dialog.
                            DropdownMenuItem(text = { EditLabel() }, leadingIcon = { EditIcon() }, onClick = {
                                menu = false
                                showEditor = true
                            })
                            // duplicating a routine creates one, so treat it like creation
                            DropdownMenuItem(text = { DuplicateLabel() }, leadingIcon = { DuplicateIcon() }, onClick = {
                                menu = false
                                if (canCreateRoutine(data, model.isPro.value)) {
                                    // The Pro status is read once at click time rather than
                                    // observed, and canCreateRoutine decides from that value
                                    // together with the stored data.
                                    duplicateRoutine(model, routine)
                                } else {
                                    model.requirePro(ProFeature.ROUTINES)
                                }
                            })
                            // Deletion is never immediate; this only raises the confirmation
                            // dialog handled at the end of the function.
                            DropdownMenuItem(text = { DeleteLabel() }, leadingIcon = { DeleteIcon() }, onClick = {
                                menu = false
                                showDeleteConfirm = true
                            })
                        }
                    }
                },
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                // Stacks the optional undo bar above the start button, so the bottom bar grows
                // while an undo is on offer.
                Column {
                    // offers to undo the last AI review
                    lastReview?.let { reverted ->
                        AIUndoBar(
                            message = stringResource(R.string.ai_x_updated, routine.name),
                            reverted,
                            testTag = "reviewUndo",
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                            onDismiss = { lastReview = null },
                            onUndo = {
                                saveRoutine(model, reverted)
                                lastReview = null
                            },
                        )
                    }
                    // Enabled only when no workout is active and the routine has at least one
                    // block; navigation to the workout screen happens in the callback passed to
                    // startWorkout, not directly in onClick.
                    Button(
                        onClick = { model.startWorkout(routine) { nav.showWorkout() } },
                        enabled = !activeInProgress && routine.blocks.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(56.dp).testTag("routineStart"),
                    ) {
                        // The icon has no content description because the text beside it already
                        // labels the button.
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (activeInProgress) stringResource(R.string.workout_in_progress_title) else stringResource(R.string.start_workout),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
        },
    ) { padding ->
        val split = remember(routine, model.library, data.settings.warmupFactor) {
            // Cached on routine, library and warm-up factor. Warm-up sets are weighted by
            // data.settings.warmupFactor.
            MuscleLoad.routine(routine, model.library.lookup, data.settings.warmupFactor)
        }
        // Top inset is zero so the summary line sits directly under the app bar, while the sides
        // and bottom keep 16dp.
        val inset = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
        // padding(padding) applies the Scaffold's insets, which keeps the first items from sitting
        // under the app bar and the last ones from sitting under the bottom bar.
        LazyColumn(
            contentPadding = inset,
            verticalArrangement = Arrangement.spacedBy(Gb.itemSpacing),
            modifier = Modifier.fillMaxSize().padding(padding).testTag("routineDetailList"),
        ) {
            // Fixed string keys for the header items keep their state stable when blocks are added
            // or removed below them.
            item(key = "summary") {
                Text(
                    stringResource(
                        R.string.routine_summary,
                        pluralStringResource(R.plurals.n_exercises, routine.exerciseIds.size, routine.exerciseIds.size),
                        pluralStringResource(R.plurals.n_sets, routine.setCount, routine.setCount),
                        HomeFormat.minutes(routine.estimatedDuration),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
            // Shares the cached split with the chips, so the map and the chip list always describe
            // the same load figures.
            item(key = "muscles") {
                // Projected muscle load for the whole routine.
                GbCard {
                    // Drawn for the body type stored in settings, at a fixed 190dp height and full
                    // width.
                    MuscleMap(split, data.settings.bodyGender, Modifier.fillMaxWidth().height(190.dp))
                    // Uses MuscleChips' default count, so at most five muscles are listed under
                    // the map.
                    MuscleChips(split, Modifier.padding(top = 10.dp))
                }
            }
            item(key = "insights") {
                // The review dialog opens only when requirePro returns true; otherwise the flag
                // stays false.
                RoutineInsightsCard(model, data, routine) {
                    if (model.requirePro(ProFeature.AI_COACH)) showReview = true
                }
            }
            // The section's edit action opens the same editor as the app bar menu.
            item(key = "exercisesHeader") {
                SectionHeader(stringResource(R.string.exercises), actionLabel = stringResource(R.string.edit)) { showEditor = true }
            }
            // Blocks are keyed by their id, so reordering keeps each item's state; block ids must
            // be unique within the routine because LazyColumn rejects duplicate keys.
            itemsIndexed(
                items = routine.blocks,
                key = { _, b -> b.id },
            ) { index, block ->
                RoutineBlockItem(model, data, nav, routine, routine.blocks, index, block)
            }
        }
    }

    // The editor reports closing through its callback, which clears the flag.
    if (showEditor) {
        RoutineEditorDialog(model, routine) { showEditor = false }
    }
    if (showReview) {
        // Whatever routine the review dialog hands to its second callback becomes the undo target
        // shown in the bottom bar.
        RoutineReviewDialog(model, routine, { showReview = false }) { lastReview = it }
    }
    // Confirming clears the flag, deletes the routine and then goes back; cancel or dismissal only
    // clears the flag.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text(stringResource(R.string.delete_x, routine.name)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        deleteRoutine(model, routine.id)
                        nav.back()
                    },
                    modifier = Modifier.testTag("confirmDeleteRoutine"),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { ConfirmDeleteLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { CancelLabel() }
            },
        )
    }
}

/** Chips for the most-loaded muscles. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MuscleChips(muscles: Map<Muscle, Double>, modifier: Modifier = Modifier, count: Int = 5) {
    // MuscleLoad.top picks up to count entries from the load map; with five muscles loaded and
    // count 5, all five are shown.
    val top = MuscleLoad.top(muscles, count)
    // Returns before the FlowRow when nothing is loaded, so the caller's top padding adds no empty
    // gap.
    if (top.isEmpty()) return
    // FlowRow wraps chips onto further lines when they do not fit on one row.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        top.forEach { m -> InfoChip(m.displayName, style = ChipStyle.ACCENT) }
    }
}

/**
 * Weekly insights for the routine with a button that starts an AI review. Only the first two insights are
 * shown until the list is expanded.
 */
@Composable
private fun RoutineInsightsCard(model: AppModel, data: StoredData, routine: Routine, onReview: () -> Unit) {
    // model.now() is read only when one of the keys changes, so the time that insights are
    // measured against stays fixed until the routine, routines, workouts or library change.
    val analysis = remember(routine, data.routines, data.workouts, model.library) {
        TrainingAnalysis.routineInsights(
            routine,
            data.routines,
            data.workouts,
            model.library.lookup,
            model.now(),
        )
    }
    // Expanded state is saveable, so a shown-in-full list stays expanded across configuration
    // changes.
    var morePlanned by rememberSaveable { mutableStateOf(false) }
    // With five insights collapsed, only the first two are visible; expanded, all five are.
    val visible = if (morePlanned) analysis.insights else analysis.insights.take(2)

    GbCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.your_week),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The analysis basis text sits right-aligned beside the heading and gets whatever
                // width the weighted title leaves.
                Text(
                    analysis.basis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // No insights yields a single all-good row with no detail line instead of an empty
            // card.
            if (visible.isEmpty()) {
                InsightRow(
                    icon = Icons.Default.CheckCircle,
                    title = stringResource(R.string.insights_all_good),
                    detail = null,
                )
            }
            visible.forEach { insight ->
                InsightRow(icon(insight.kind), insight.title, insight.detail)
            }
            // The toggle appears only when there are more than two insights; with five collapsed
            // it reads show 3 more (5 minus 2), and once expanded it reads show less.
            if (analysis.insights.size > 2 || (morePlanned && visible.size > 2)) {
                SmallTextButton(
                    text = if (morePlanned) stringResource(R.string.show_less)
                    else stringResource(R.string.show_x_more, analysis.insights.size - visible.size),
                    onClick = { morePlanned = !morePlanned },
                    modifier = Modifier.offset(x = (-8).dp),
                )
            }
            // The review button is shown even when there are no insights; the Pro check happens in
            // the caller's onReview.
            FilledTonalButton(
                onClick = onReview,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("reviewRoutine"),
            ) { ReviewRoutineLabel() }
        }
    }
}

/**
 * One insight line with an icon, a title and an optional detail.
 */
@Composable
private fun InsightRow(icon: ImageVector, title: String, detail: String?) {
    // mergeDescendants lets accessibility services read the icon, title and detail as a single
    // element.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Without a detail the title is the muted body style used for the all-good row; with a
            // detail it becomes a titleSmall heading in the normal surface color.
            Text(
                title,
                style = if (detail == null) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleSmall,
                color = if (detail == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            )
            detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * A when used as an expression with no else branch, so every insight kind needs an icon here or
 * the code will not compile.
 */
private fun icon(kind: TrainingInsight.Kind): ImageVector = when (kind) {
    TrainingInsight.Kind.SKIPPED -> Icons.Default.SkipNext
    TrainingInsight.Kind.LOW_VOLUME -> Icons.Default.BarChart
    // Both balance kinds share one swap icon.
    TrainingInsight.Kind.PUSH_PULL, TrainingInsight.Kind.QUADS_HAMSTRINGS -> Icons.Default.SwapHoriz
    TrainingInsight.Kind.ONCE_A_WEEK -> Icons.Default.CalendarMonth
    TrainingInsight.Kind.HIGH_VOLUME -> Icons.Default.LocalFireDepartment
    TrainingInsight.Kind.LONG_SESSION -> Icons.Default.Schedule
}

/**
 * Card for one routine block that lists its exercises with sets, rest and notes; tapping a row
 * passes that RoutineExercise to onOpen.
 */
@Composable
fun RoutineBlockCard(model: AppModel, data: StoredData, block: RoutineBlock, index: Int, onOpen: (RoutineExercise) -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        shape = Gb.cardShape,
        color = Gb.card(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // For supersets the accent bar is drawn along the row's start edge, and the content shifts
        // right by the bar's width.
        Row(modifier = Modifier.fillMaxWidth().supersetBar(block.isSuperset, accent)) {
            Column(modifier = Modifier.padding(vertical = 10.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) {
                    // A superset block is labelled with a link icon and caption instead of a
                    // position number.
                    if (block.isSuperset) {
                        Icon(Icons.Default.Link, contentDescription = null, tint = accent, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            stringResource(R.string.superset_caps),
                            style = MaterialTheme.typography.labelMedium,
                            color = accent,
                        )
                    } else {
                        // The position is shown one-based, so the block at index 0 reads 1.
                        Text(
                            (index + 1).toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Rest is looked up per exercise position within the block, because block.rest(i)
                // takes that position.
                block.exercises.forEachIndexed { i, re ->
                    val ex = model.exercise(re.exerciseId)
                    val rest = block.rest(i)
                    // Warm-up sets are counted separately from the rest; for example, four sets
                    // with one warm-up give three work sets and one warm-up.
                    val warmupCount = re.sets.count { it.type == SetType.WARMUP }
                    // The first non-warm-up set supplies the shown target values; it is null when
                    // every set is a warm-up, and then no values are passed to setsLine.
                    val workSet = re.sets.firstOrNull { it.type != SetType.WARMUP }
                    // A note on the routine exercise takes precedence; otherwise the lookup by
                    // exercise id in the stored data is used.
                    val note = re.note ?: note(data, re.exerciseId)
                    // The whole row is clickable, and the test tag carries the exercise id so each
                    // row can be found on its own.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpen(re) }
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .testTag("routineExercise-${re.exerciseId}"),
                    ) {
                        ExerciseImage(model, re.exerciseId, 48.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                            Text(model.name(re.exerciseId), style = MaterialTheme.typography.titleMedium)
                            // Work sets equal total sets minus warm-ups, and the values come from
                            // the first work set's target, formatted with the exercise, bar weight
                            // and the weight unit setting.
                            Text(
                                HomeFormat.setsLine(
                                    re.sets.size - warmupCount,
                                    warmupCount,
                                    workSet?.let { HomeFormat.setValues(it.target, ex, re.barWeight, data.settings.weight) },
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The rest label also depends on whether the block is a superset.
                            IconLabel(
                                Icons.Default.Timer,
                                HomeFormat.restLabel(rest, block.isSuperset),
                            )
                            // The note row is omitted when neither source has a note.
                            note?.let {
                                IconLabel(Icons.AutoMirrored.Outlined.StickyNote2, it)
                            }
                        }
                        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * Small muted icon and label pair used for the rest and note lines.
 */
@Composable
private fun IconLabel(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(13.dp))
        Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A bar along the start edge marking a superset; [show] false leaves the modifier as it is. */
fun Modifier.supersetBar(show: Boolean, color: Color): Modifier =
    if (!show) this else drawBehind { drawRect(color, size = Size(4.dp.toPx(), size.height)) }.padding(start = 4.dp)

/** A compact text button with an optional trailing icon. */
@Composable
internal fun SmallTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    // Narrower content padding than the TextButton default keeps the button compact.
    TextButton(onClick, modifier, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
        Text(text, style = MaterialTheme.typography.labelLarge)
        // Without an icon the button shows only its text.
        icon?.let { Icon(it, null, Modifier.padding(start = 4.dp).size(16.dp)) }
    }
}
