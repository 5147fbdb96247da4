/*
 * Shows one completed workout and defines internal composables for logged blocks, exercise cards
 * and muscle pills, plus two helpers that count a workout's working sets for a muscle and test
 * whether a muscle is an exercise's primary one. WorkoutDetail finds the workout by id in the
 * collected data, and its top-bar menu only sets state flags. After the Scaffold, those flags show
 * the editor, the log-again editor, the delete confirmation, the routine-saved notice and the
 * muscles dialog. Blocks are lazy items built by index, each given the block list and a saveable
 * string list named expanded. MusclesWorkedDialog keeps a selected muscle that narrows which
 * exercises it lists.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.duration
import com.lorroto.android.ui.ExerciseDetailRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.EmptyState
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.FreeTier
import com.lorroto.core.HistoryEditing
import com.lorroto.core.HistoryFormat
import com.lorroto.core.Muscle
import com.lorroto.core.SessionBlock
import com.lorroto.core.SessionExercise
import com.lorroto.core.SetType
import com.lorroto.core.WeightEntrySettings

/**
 * One logged workout: its summary and muscle map, the heart-rate chart, the blocks, and the
 * actions edit, log again, save as routine and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkoutDetail(model: AppModel, nav: Navigator, workoutId: String) {
    // Returns before drawing anything until the stored data has loaded.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // A null result, for example once the workout has been deleted, keeps the top bar but shows
    // the not-found state.
    val workout = data.workouts.find { it.id == workoutId }
    val pro = LocalPro.current
    // The menu uses plain remember, so an open menu closes on recreation, while the dialog flags
    // below are kept by rememberSaveable.
    var menu by remember { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // Non-null while the log-again editor is open; the menu sets it and dismissing the editor
    // clears it.
    var again by remember { mutableStateOf<CompletedWorkout?>(null) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var savedRoutine by rememberSaveable { mutableStateOf(false) }
    var showMuscles by rememberSaveable { mutableStateOf(false) }
    // The state object itself and its current value are both passed to every block item, so an
    // item can read the list and replace it.
    val expanded = rememberSaveable { mutableStateOf(listOf<String>()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(workout?.let { model.title(it) }.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = nav::back, content = arrowBackIcon) },
                actions = {
                    if (workout != null) {
                        // The Box gives the DropdownMenu the icon button as its anchor.
                        Box {
                            IconButton(onClick = { menu = true }, modifier = Modifier.testTag("workoutMenu"), content = moreIcon)
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                // Every menu action closes the menu first and then acts or raises
                                // its own flag.
                                DropdownMenuItem(text = editWorkoutText, leadingIcon = editIcon, onClick = { menu = false; editing = true })
                                // The copy gets the start time of a new past workout built from
                                // model.now() and the zone, so it is not dated at the original's
                                // start.
                                DropdownMenuItem(
                                    text = logAgainCopyText,
                                    leadingIcon = copyIcon,
                                    onClick = {
                                        menu = false
                                        again = HistoryEditing.copy(workout, HistoryEditing.newPastWorkout(model.now(), zone()).startedAt)
                                    },
                                )
                                // Saving is allowed when FreeTier still permits another routine;
                                // only if it does not is requirePro consulted, so within the free
                                // count no Pro prompt appears.
                                DropdownMenuItem(
                                    text = saveAsRoutineText,
                                    leadingIcon = saveAltIcon,
                                    onClick = {
                                        menu = false
                                        // Past the free routine count this asks for Pro.
                                        if (FreeTier.canCreateRoutine(pro, data.routines.size) || model.requirePro(ProFeature.ROUTINES)) {
                                            // The completion callback raises savedRoutine, which
                                            // shows the confirmation dialog below.
                                            model.saveRoutine(HistoryEditing.routine(workout, model.now())) { savedRoutine = true }
                                        }
                                    },
                                )
                                // Deletion only raises a flag; the workout is removed after the
                                // confirmation dialog below is accepted.
                                DropdownMenuItem(text = deleteWorkoutText, leadingIcon = deleteIcon, onClick = { menu = false; confirmDelete = true })
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        if (workout == null) {
            // return@Scaffold ends only the content lambda, and the function then reaches the
            // early return after the Scaffold.
            EmptyState(Icons.Outlined.SearchOff, stringResource(R.string.workout_not_found), modifier = Modifier.padding(padding))
            return@Scaffold
        }
        val settings = data.settings
        // Recomputed only for a new workout or warmup factor; its size also sets the count in the
        // muscles text.
        val muscles = remember(workout, settings.warmupFactor) { model.muscles(workout, settings.warmupFactor) }
        LazyColumn(
            modifier = Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize().testTag("workoutDetail"),
            contentPadding = PaddingValues(start = Gb.screenPadding, end = Gb.screenPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "summary") {
                GbCard {
                    Text(Dates.full(workout.startedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // duration is converted to Long for the duration formatter.
                        CompactLabel(Icons.Outlined.Schedule, duration(workout.duration.toLong()))
                        val volume = model.volume(workout)
                        // The volume label is omitted when the volume is zero or less.
                        if (volume > 0) CompactLabel(Icons.Outlined.Scale, HistoryFormat.volume(volume, settings.weight.unit))
                        CompactLabel(Icons.Outlined.Layers, pluralStringResource(R.plurals.n_sets, workout.workingSetCount, workout.workingSetCount))
                        // Calories appear only when recorded and are truncated by toInt, so 312.8
                        // shows as 312. The estimated label is used only when
                        // activeCaloriesEstimated is true, so null counts as not estimated.
                        workout.activeCalories?.let {
                            val unit = stringResource(if (workout.activeCaloriesEstimated == true) R.string.kcal_estimated else R.string.kcal)
                            CompactLabel(Icons.Outlined.LocalFireDepartment, "${it.toInt()} $unit")
                        }
                    }
                    // The map row is shown only when some muscle was worked, and tapping anywhere
                    // in it opens the muscles dialog.
                    if (muscles.isNotEmpty()) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 12.dp).clickable { showMuscles = true }.testTag("musclesWorked"),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            MuscleMap(muscles, settings.bodyGender, Modifier.weight(1f).height(150.dp))
                            Column(Modifier.weight(1f)) {
                                Text(stringResource(R.string.muscles_worked), style = MaterialTheme.typography.titleMedium)
                                Text(
                                    pluralStringResource(R.plurals.x_muscles_tap_details, muscles.size, muscles.size),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
            // The heart-rate header and card appear only when samples exist; the average and max
            // labels are each skipped when null.
            if (workout.heartRate.isNotEmpty()) {
                item(key = "hrHeader", content = heartRateHeader)
                item(key = "hr") {
                    GbCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            workout.averageHeartRate?.let { CompactLabel(Icons.Default.Favorite, "${stringResource(R.string.avg_hr)} ${stringResource(R.string.x_bpm, it)}", Gb.heart) }
                            workout.maxHeartRate?.let { CompactLabel(Icons.Default.Favorite, "${stringResource(R.string.max_hr)} ${stringResource(R.string.x_bpm, it)}", Gb.heart) }
                        }
                        // The chart gets the samples, the offset of every block marker and the
                        // user's max heart rate from settings.
                        HeartRateChart(workout.heartRate, workout.blockMarkers.map { it.offset }, settings.maxHeartRate, Modifier.padding(top = 8.dp))
                    }
                }
            }
            item(key = "exercisesHeader", content = exercisesHeader)
            // Items are created by index. The key and content-type helpers are given the block
            // list, and each item is built from the blocks and the expanded state.
            items(
                workout.blocks.size,
                key = BlockItemKey({ _, block -> block.id }, workout.blocks),
                contentType = BlockNullContentType(workout.blocks),
            ) { index -> WorkoutDetailItem(workout.blocks, expanded.value, model, nav, settings, expanded)(this, index) }
            // Blank notes are treated as absent, so no empty card is drawn.
            workout.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                item(key = "notes") { GbCard { Text(notes, style = MaterialTheme.typography.bodyMedium) } }
            }
        }
    }

    // Every dialog below needs the workout, so nothing more is shown when it was not found.
    if (workout == null) return
    if (editing) {
        // Editing the existing workout saves through saveEditedWorkout with isNew false, while the
        // log-again copy below is saved as a new logged workout.
        WorkoutEditorDialog(model, workout, isNew = false, onDismiss = { editing = false }, onSave = { model.saveEditedWorkout(it) })
    }
    again?.let { copy ->
        WorkoutEditorDialog(model, copy, isNew = true, onDismiss = { again = null }, onSave = { model.saveLoggedWorkout(it) })
    }
    if (confirmDelete) {
        // Confirming deletes the workout and navigates back, since the id would no longer match
        // and the screen would fall into the not-found state.
        ConfirmDialog(
            title = stringResource(R.string.delete_this_workout),
            confirm = stringResource(R.string.delete),
            onConfirm = { model.deleteWorkout(workout.id); nav.back() },
            onDismiss = { confirmDelete = false },
            message = "${model.title(workout)} · ${Dates.relativeDay(workout.startedAt)}",
        )
    }
    if (savedRoutine) {
        AlertDialog(
            onDismissRequest = { savedRoutine = false },
            text = savedAsRoutineText,
            confirmButton = { TextButton(onClick = { savedRoutine = false }, content = okText) },
        )
    }
    // The dialog is given the workout object, not its id, and dismissing it clears the flag.
    if (showMuscles) MusclesWorkedDialog(model, nav, workout) { showMuscles = false }
}

/** An open block: every exercise with all its sets; the header collapses it. */
@Composable
internal fun LoggedBlockCard(
    model: AppModel,
    navigator: Navigator,
    block: SessionBlock,
    number: Int,
    weight: WeightEntrySettings,
    onToggle: () -> Unit,
) {
    // The block number appears in both the test tag and the badge, so tests can locate a block by
    // its position.
    GbCard(modifier = Modifier.testTag("loggedBlock-$number")) {
        // The header row toggles the block; the weighted title leaves room for the arrow at the
        // end.
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
            BlockTitle(model, block, number, Modifier.weight(1f))
            keyboardArrowUpIcon()
        }
        block.exercises.forEach { exercise ->
            ExerciseLogCard(model, exercise, weight, block.isSuperset, null, Modifier.padding(top = 8.dp)) {
                navigator.open(ExerciseDetailRoute(exercise.exerciseId))
            }
        }
    }
}

/** A closed block: its exercises and set tally; tapping opens it. */
@Composable
internal fun WorkoutBlockCard(model: AppModel, block: SessionBlock, number: Int, weight: WeightEntrySettings, onToggle: () -> Unit) {
    // The whole card is the tap target, since onToggle is the card's own onClick.
    GbCard(modifier = Modifier.testTag("workoutBlock-$number"), onClick = onToggle) {
        BlockTitle(model, block, number)
        block.exercises.forEach { exercise ->
            val working = exercise.sets.filter { it.type != SetType.WARMUP }
            // The heaviest working set is shown as the top set; a set without a weight counts as
            // 0, and with no working sets top is null.
            val top = working.maxByOrNull { it.actual.weight ?: 0.0 }?.let {
                HistoryFormat.setValues(it.actual, model.exercise(exercise.exerciseId), exercise.barWeight, weight)
            }
            Text(
                HistoryFormat.setsLine(working.size, exercise.sets.size - working.size, top),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun BlockTitle(model: AppModel, block: SessionBlock, number: Int, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The badge shows the block's number, never with the warmup style.
        SetBadge("$number", warmup = false, width = 26.dp)
        // The group icon appears only for a superset block, before the joined exercise names.
        if (block.isSuperset) groupIcon()
        Text(
            block.exercises.joinToString(" + ") { model.name(it.exerciseId) },
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One exercise's logged sets. [isPrimaryMatch] tells, while a muscle is selected, whether that
 * muscle is the exercise's primary one.
 */
@Composable
internal fun ExerciseLogCard(
    model: AppModel,
    exercise: SessionExercise,
    weight: WeightEntrySettings,
    isSuperset: Boolean,
    isPrimaryMatch: Boolean?,
    modifier: Modifier = Modifier,
    onOpenExercise: () -> Unit,
) {
    // Library info may be null; it is passed to the set formatters as it is.
    val info = model.exercise(exercise.exerciseId)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpenExercise), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(model.name(exercise.exerciseId), style = MaterialTheme.typography.titleSmall)
                // While a muscle is selected, the role says primary or secondary; with no
                // selection, only a superset gets a label and other exercises get none.
                val role = when (isPrimaryMatch) {
                    true -> stringResource(R.string.primary_muscle)
                    false -> stringResource(R.string.secondary_muscles)
                    null -> if (isSuperset) stringResource(R.string.superset) else null
                }
                role?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            }
            // The arrow icon has no content description, since the row's text already names the
            // exercise.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        exercise.sets.forEach { set ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Warmup sets get the warmup badge style; the badge text comes from the set
                // together with its exercise.
                SetBadge(HistoryFormat.setBadge(set, exercise), warmup = set.type == SetType.WARMUP)
                Text(HistoryFormat.setValues(set.actual, info, exercise.barWeight, weight), style = Gb.number(MaterialTheme.typography.bodyMedium))
                // A one-rep-max line appears only when oneRepMax returns a value for the set.
                HistoryFormat.oneRepMax(set, info)?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Blank notes are treated as absent.
        exercise.note?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The workout's muscles as pills; a selected muscle narrows the exercises to those working it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MusclesWorkedDialog(model: AppModel, nav: Navigator, workout: CompletedWorkout, onDismiss: () -> Unit) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val settings = data.settings
    val muscles = remember(workout, settings.warmupFactor) { model.muscles(workout, settings.warmupFactor) }
    // Muscle keys in descending order of their values; the first one becomes the initial
    // selection.
    val order = remember(muscles) { muscles.entries.sortedByDescending { it.value }.map { it.key } }
    // With an empty muscle map the selection starts as null, and the list below then shows every
    // exercise.
    val selected = remember { mutableStateOf<Muscle?>(order.firstOrNull()) }
    // A null selection keeps every exercise. Otherwise an exercise stays only when its library
    // entry lists the muscle as primary or secondary, so exercises missing from the library are
    // dropped.
    val shown = workout.exercises.filter { exercise ->
        val muscle = selected.value ?: return@filter true
        model.exercise(exercise.exerciseId)?.let { muscle in it.primaryMuscles || muscle in it.secondaryMuscles } == true
    }
    FullScreenDialog(onDismiss) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = musclesWorkedText,
                    navigationIcon = { IconButton(onClick = onDismiss, content = dialogCloseIcon) },
                    actions = { TextButton(onClick = onDismiss, content = doneText) },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.padding(padding).fillMaxSize().testTag("musclesWorkedDialog"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    // Taps on muscles that are not in this workout's map are ignored, so the
                    // selection always matches one of the pills.
                    MuscleMap(
                        muscles,
                        settings.bodyGender,
                        Modifier.fillMaxWidth().height(220.dp).padding(horizontal = Gb.screenPadding),
                        highlighted = selected.value,
                        onTap = { if (it in muscles) selected.value = it },
                    )
                }
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = Gb.screenPadding), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One pill per muscle, in the same descending order that chose the initial
                        // selection.
                        items(order.size) { MuscleItemContent(order, muscles, selected, workout, model).invoke(this, it) }
                    }
                }
                // Rows are keyed by exercise id and rebuilt from the filtered list whenever the
                // selection changes.
                items(shown.size, key = { shown[it].id }) { ExerciseItemContent(shown, model, settings, workout, onDismiss, nav, selected).invoke(this, it) }
            }
        }
    }
}

/** A muscle with its share of the workout and its set count. */
@Composable
internal fun MusclePill(label: String, muscle: Muscle, weight: Double, setCount: Int, isSelected: Boolean, onClick: () -> Unit) {
    // The dot's alpha rises linearly with weight from 0.25 to 1: weight 0 gives 0.25, 0.5 gives
    // 0.625 and 1 gives 1, and coerceIn clamps anything outside that range.
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = { Text("$label · ${pluralStringResource(R.plurals.n_sets, setCount, setCount)}") },
        leadingIcon = {
            Surface(
                modifier = Modifier.padding(2.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary.copy(alpha = (0.25 + 0.75 * weight).toFloat().coerceIn(0f, 1f)),
            ) { Box(Modifier.padding(5.dp)) }
        },
        modifier = Modifier.testTag("musclePill-${muscle.rawValue}"),
    )
}

/** Working sets of the workout's exercises that train [muscle], primarily or secondarily. */
internal fun setCount(workout: CompletedWorkout, model: AppModel, muscle: Muscle): Int =
    workout.exercises.sumOf { exercise ->
        val info = model.exercise(exercise.exerciseId)
        // Exercises missing from the library add 0. A matching exercise adds its sets minus
        // warmups, so 4 sets with 1 warmup add 3.
        if (info != null && (muscle in info.primaryMuscles || muscle in info.secondaryMuscles)) {
            exercise.sets.count { it.type != SetType.WARMUP }
        } else {
            0
        }
    }

/** Whether [muscle] is a primary muscle of [exercise]. */
internal fun isPrimary(model: AppModel, exercise: SessionExercise, muscle: Muscle): Boolean =
    model.exercise(exercise.exerciseId)?.primaryMuscles?.contains(muscle) == true
