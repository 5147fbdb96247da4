/*
 * Edits a logged workout in a full-screen dialog. The draft sits in one state holder, and every
 * field and card replaces it with a new copy made by HistoryEditing. Three values are held apart
 * from the draft: the chosen start, the reference start that set times were logged against, and
 * the minutes. The day and time pickers move only the chosen start. Copying a routine or past
 * workout replaces the draft and resets the reference start and minutes to the copy's. On save,
 * HistoryEditing.finish combines all four values, onSave gets the result, and the dialog closes.
 * WorkoutCopyPicker, CopyRow and ListHeader build the copy list.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.R
import com.lorroto.android.ui.common.CardioFields
import com.lorroto.android.ui.common.CompactDurationField
import com.lorroto.android.ui.common.CompactNumberField
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.home.ExercisePicker
import com.lorroto.core.CardioMachine
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.FreeTier
import com.lorroto.core.HistoryEditing
import com.lorroto.core.HistoryFormat
import com.lorroto.core.LoadDisplay
import com.lorroto.core.LoadKind
import com.lorroto.core.SessionExercise
import com.lorroto.core.SetType
import com.lorroto.core.WeightEntrySettings
import java.time.Instant
import java.time.LocalDate

/**
 * EditorUi is a short local name for the object whose members supply the fixed labels, icons and
 * button contents used below.
 */
private typealias EditorUi = `ComposableSingletons$WorkoutEditorKt`

/**
 * Full-screen editor of a logged workout: name, day, start time, duration, notes and the sets.
 * A new workout can be filled from a routine or a past workout. Saving stretches the set times
 * to the chosen start and duration ([HistoryEditing.finish]) and hands the result to [onSave].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkoutEditorDialog(
    model: AppModel,
    workout: CompletedWorkout,
    isNew: Boolean,
    onDismiss: () -> Unit,
    onSave: (CompletedWorkout) -> Unit,
) {
    // Until the model's data has loaded, the editor draws nothing.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val settings = data.settings
    // remember has no keys, so a different workout argument while the dialog is shown does not
    // reset the draft.
    val draft = remember { mutableStateOf(workout) }
    // The start the draft's set times are relative to; picking a copy moves it.
    val originalStartMillis = remember { mutableLongStateOf(workout.startedAt.toEpochMilli()) }
    // startMillis is the chosen start; it begins at the workout's start, and only the day and time
    // pickers change it.
    var startMillis by remember { mutableLongStateOf(workout.startedAt.toEpochMilli()) }
    // minutes starts at the workout's length as HistoryEditing.durationMinutes measures it, and
    // the step buttons and copying change it.
    val minutes = remember { mutableIntStateOf(HistoryEditing.durationMinutes(workout)) }
    // These flags each open one of the overlays drawn after the FullScreenDialog; replacing also
    // carries the exercise to swap.
    val confirmDiscard = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var replacing by remember { mutableStateOf<SessionExercise?>(null) }
    var copying by remember { mutableStateOf(false) }
    var pickingDay by remember { mutableStateOf(false) }
    var pickingTime by remember { mutableStateOf(false) }
    val start = Instant.ofEpochMilli(startMillis)
    // The draft is compared by equality, and start and minutes against the saved workout. For
    // example, moving the time from 18:00 to 18:30 and back leaves changed false.
    val changed = draft.value != workout || start != workout.startedAt ||
        minutes.intValue != HistoryEditing.durationMinutes(workout)
    val close = WorkoutEditorDialogDismiss(changed, onDismiss, confirmDiscard)
    val focus = LocalFocusManager.current

    // The system back action and the top bar's close icon both go through close.
    FullScreenDialog(onDismiss = close) {
        // Save is enabled only while HistoryEditing.hasSets holds for the draft, so a workout
        // without sets cannot be saved from here.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(if (isNew) R.string.log_past_workout_title else R.string.edit_workout)) },
                    navigationIcon = { IconButton(onClick = close, content = EditorUi.editorCloseIcon) },
                    actions = {
                        TextButton(
                            onClick = WorkoutEditorSaveAction(focus, onSave, start, onDismiss, draft, originalStartMillis, minutes),
                            enabled = HistoryEditing.hasSets(draft.value),
                            modifier = Modifier.testTag("editorSave"),
                            content = EditorUi.saveText,
                        )
                    },
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize().testTag("workoutEditor"),
                contentPadding = PaddingValues(Gb.screenPadding),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each keystroke stores a copy of the draft with the new name.
                item {
                    OutlinedTextField(
                        value = draft.value.name,
                        onValueChange = { draft.value = draft.value.copy(name = it) },
                        label = EditorUi.workoutNameLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("editorName"),
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both chips show the chosen start; tapping them opens the day or time
                        // picker below.
                        AssistChip(onClick = { pickingDay = true }, label = { Text(Dates.medium(start)) })
                        AssistChip(onClick = { pickingTime = true }, label = { Text(Dates.time(start)) })
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                            // Each tap moves the minutes by 5 through HistoryFormat.stepMinutes,
                            // which sets any limits.
                            IconButton(
                                onClick = { minutes.intValue = HistoryFormat.stepMinutes(minutes.intValue, -5) },
                                content = EditorUi.shorterIcon,
                            )
                            Text(HistoryFormat.minutesText(minutes.intValue), modifier = Modifier.testTag("editorDuration"))
                            IconButton(
                                onClick = { minutes.intValue = HistoryFormat.stepMinutes(minutes.intValue, 5) },
                                content = EditorUi.longerIcon,
                            )
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = draft.value.notes.orEmpty(),
                        onValueChange = { draft.value = draft.value.copy(notes = it.ifEmpty { null }) },
                        label = EditorUi.notesLabel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Cards are keyed by the session exercise id, so each card's menu state stays with
                // its exercise when another is removed.
                draft.value.blocks.forEachIndexed { blockIndex, block ->
                    block.exercises.forEachIndexed { exerciseIndex, exercise ->
                        item(key = exercise.id) {
                            // onReplace sets replacing to this exercise, which opens the picker in
                            // single-choice mode.
                            EditorExerciseCard(model, draft, blockIndex, exerciseIndex, exercise, settings.weight) { replacing = exercise }
                        }
                    }
                }
                item {
                    OutlinedButton(
                        onClick = { picking = true },
                        modifier = Modifier.fillMaxWidth().testTag("editorAddExercises"),
                        content = EditorUi.addExercisesContent,
                    )
                }
                // Copying is offered while the new workout is still empty.
                if (isNew && draft.value.blocks.isEmpty()) {
                    item {
                        OutlinedButton(
                            onClick = { copying = true },
                            modifier = Modifier.fillMaxWidth().testTag("editorCopy"),
                            content = EditorUi.copyFromRoutineOrWorkoutContent,
                        )
                    }
                }
            }
        }
    }

    // Discard closes the editor without saving, and cancel only hides this alert.
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            title = { Text(stringResource(R.string.discard_changes)) },
            text = { Text(stringResource(R.string.changes_will_be_lost)) },
            confirmButton = {
                TextButton(onClick = { confirmDiscard.value = false; onDismiss() }) { Text(stringResource(R.string.discard)) }
            },
            dismissButton = { TextButton(onClick = { confirmDiscard.value = false }, content = EditorUi.discardCancelText) },
        )
    }
    if (pickingDay) {
        // with(day) swaps only the date in the zone from zone(). For example, 18:30 on the 3rd
        // picked to the 1st gives 18:30 on the 1st.
        val zoned = start.atZone(zone())
        PastDatePicker(zoned.toLocalDate(), onDismiss = { pickingDay = false }) { day: LocalDate ->
            startMillis = zoned.with(day).toInstant().toEpochMilli()
        }
    }
    if (pickingTime) {
        val zoned = start.atZone(zone())
        // The picker opens at the current start's hour and minute. OK keeps the date, seconds and
        // nanoseconds of start.
        val state = rememberTimePickerState(zoned.hour, zoned.minute)
        AlertDialog(
            onDismissRequest = { pickingTime = false },
            title = EditorUi.timeTitle,
            text = { TimePicker(state) },
            confirmButton = {
                TextButton(
                    onClick = {
                        startMillis = zoned.withHour(state.hour).withMinute(state.minute).toInstant().toEpochMilli()
                        pickingTime = false
                    },
                    content = EditorUi.timeOkText,
                )
            },
            dismissButton = { TextButton(onClick = { pickingTime = false }, content = EditorUi.timeCancelText) },
        )
    }
    if (picking || replacing != null) {
        // target is read once, so the result callback still knows which exercise to replace after
        // replacing is cleared.
        val target = replacing
        ExercisePicker(
            model = model,
            title = stringResource(if (target != null) R.string.replace_exercise else R.string.add_exercises),
            multi = target == null,
            onClose = { picking = false; replacing = null },
            selectedId = target?.exerciseId,
        ) { ids: List<String> ->
            draft.value = if (target == null) {
                // HistoryEditing.addExercises gets the picked ids together with the library
                // lookup, past workouts and the default set count from settings.
                HistoryEditing.addExercises(draft.value, ids, model.library.lookup, data.workouts, settings.defaultSetCount)
            } else {
                // Replacing uses only the first picked id; an empty pick leaves the draft as it
                // was.
                ids.firstOrNull()?.let { HistoryEditing.replace(draft.value, target.id, it, model.library.lookup) } ?: draft.value
            }
            // Both flags are cleared after any pick, which closes the picker whether it was adding
            // or replacing.
            picking = false
            replacing = null
        }
    }
    if (copying) {
        WorkoutCopyPicker(model, start, onDismiss = { copying = false }) { copy ->
            draft.value = copy
            // The copy's own start becomes the reference start, so on save its set times are moved
            // from there to the chosen start. minutes follows the copy, while startMillis stays
            // where the user put it.
            originalStartMillis.longValue = copy.startedAt.toEpochMilli()
            minutes.intValue = HistoryEditing.durationMinutes(copy)
            copying = false
        }
    }
}

/** Closing with unsaved changes asks first. */
internal fun workoutEditorDialogClose(changed: Boolean, onDismiss: () -> Unit, confirmDiscard: MutableState<Boolean>) {
    // Without changes the editor closes at once. With changes it only raises confirmDiscard, and
    // the alert's discard button does the closing.
    if (changed) confirmDiscard.value = true else onDismiss()
}

/** Records the draft between [start] and the chosen duration, hands it on and closes. */
internal fun save(
    focus: FocusManager,
    onSave: (CompletedWorkout) -> Unit,
    start: Instant,
    onDismiss: () -> Unit,
    draft: MutableState<CompletedWorkout>,
    originalStartMillis: MutableLongState,
    minutes: MutableIntState,
) {
    focus.clearFocus()
    // finish gets the draft, the start its set times were logged against, the chosen start and the
    // minutes. For example, after copying a workout from the 1st onto the 5th, the reference start
    // is the 1st's.
    onSave(HistoryEditing.finish(draft.value, Instant.ofEpochMilli(originalStartMillis.longValue), start, minutes.intValue))
    // onDismiss runs after onSave, so the dialog closes only once the result has been handed on.
    onDismiss()
}

/** One exercise of the draft: its name and menu, a row per set and the add-set button. */
@Composable
private fun EditorExerciseCard(
    model: AppModel,
    draft: MutableState<CompletedWorkout>,
    blockIndex: Int,
    exerciseIndex: Int,
    exercise: SessionExercise,
    weight: WeightEntrySettings,
    onReplace: () -> Unit,
) {
    val info = model.exercise(exercise.exerciseId)
    val name = model.name(exercise.exerciseId)
    // An exercise missing from the library is treated as STACK, so it gets weight and reps fields.
    val kind = info?.loadKind ?: LoadKind.STACK
    var menu by remember { mutableStateOf(false) }
    // update rewrites one set's actual values through HistoryEditing.updateSet and stores the
    // result, so every field edit replaces the whole draft.
    fun update(setIndex: Int, transform: (com.lorroto.core.SetTarget) -> com.lorroto.core.SetTarget) {
        draft.value = HistoryEditing.updateSet(draft.value, blockIndex, exerciseIndex, setIndex) { it.copy(actual = transform(it.actual)) }
    }
    Column(
        Modifier.fillMaxWidth().testTag("editorExercise-${exercise.exerciseId}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            androidx.compose.foundation.layout.Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.exercise_x_options, name)) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = EditorUi.replaceExerciseText,
                        onClick = { menu = false; onReplace() },
                        leadingIcon = EditorUi.replaceExerciseIcon,
                    )
                    // The exercise is removed by its block and exercise index, and the card
                    // disappears on the next composition.
                    DropdownMenuItem(
                        text = EditorUi.removeExerciseText,
                        onClick = { menu = false; draft.value = HistoryEditing.removeExercise(draft.value, blockIndex, exerciseIndex) },
                        leadingIcon = EditorUi.removeExerciseIcon,
                    )
                }
            }
        }
        // Set numbers in the labels start at 1, and the labels also serve as accessibility text
        // for the fields and the remove button.
        exercise.sets.forEachIndexed { setIndex, set ->
            val label = stringResource(R.string.x_set_x, name, setIndex + 1)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SetBadge(HistoryFormat.setBadge(set, exercise), warmup = set.type == SetType.WARMUP)
                // TIMED edits only the duration. CARDIO hands the whole actual target to
                // CardioFields and stores whatever comes back. Every other kind edits weight and
                // reps.
                when (kind) {
                    LoadKind.TIMED -> CompactDurationField(set.actual.duration, label) { d -> update(setIndex) { it.copy(duration = d) } }
                    // A cardio exercise without a known machine uses OTHER.
                    LoadKind.CARDIO -> CardioFields(set.actual, info?.cardioMachine ?: CardioMachine.OTHER, weight.unit, label, Modifier.weight(1f)) { v ->
                        update(setIndex) { v }
                    }
                    else -> {
                        // The bar weight is the exercise's own or else the default from settings.
                        // LoadDisplay uses it to convert between the shown and stored weight, and
                        // a cleared field stores null.
                        val bar = exercise.barWeight ?: weight.defaultBarWeight
                        CompactNumberField(
                            value = set.actual.weight?.let { LoadDisplay.displayValue(it, kind, bar, weight) },
                            label = "$label ${LoadDisplay.columnTitle(kind, weight)}",
                            placeholder = LoadDisplay.columnTitle(kind, weight),
                            width = 84.dp,
                        ) { w -> update(setIndex) { it.copy(weight = w?.let { v -> LoadDisplay.storedValue(v, kind, bar, weight) }) } }
                        Text("×", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Reps pass through the field as a Double and are stored back as an Int; a
                        // cleared field stores null.
                        CompactNumberField(value = set.actual.reps?.toDouble(), label = "$label reps", placeholder = "0", integer = true) { r ->
                            update(setIndex) { it.copy(reps = r?.toInt()) }
                        }
                    }
                }
                // The cardio fields already take the spare width, so the spacer is added only for
                // other kinds, pushing the remove button to the end.
                if (kind != LoadKind.CARDIO) androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                IconButton(onClick = { draft.value = HistoryEditing.removeSet(draft.value, blockIndex, exerciseIndex, setIndex) }) {
                    Icon(Icons.Default.RemoveCircleOutline, stringResource(R.string.remove_x, label), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The new set is added by HistoryEditing.addSet at this exercise's position in the draft.
        TextButton(
            onClick = { draft.value = HistoryEditing.addSet(draft.value, blockIndex, exerciseIndex) },
            content = EditorUi.addSetContent,
        )
    }
}

/** Picks a routine or a past workout (inside the free window) to fill a new workout at [start]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkoutCopyPicker(model: AppModel, start: Instant, onDismiss: () -> Unit, onPick: (CompletedWorkout) -> Unit) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val pro = LocalPro.current
    val routines: List<Any?> = data.routines
    // The visible workouts and model.now() are recomputed only when the workouts or the Pro state
    // change, so the free window does not move while the picker stays open.
    val workouts: List<Any?> = remember(data.workouts, pro) {
        FreeTier.visibleWorkouts(data.workouts, pro, model.now(), zone()).sortedWith(WorkoutCopyPickerStartedAtDescending())
    }
    FullScreenDialog(onDismiss) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = EditorUi.copyFromTitle,
                    navigationIcon = { IconButton(onClick = onDismiss, content = EditorUi.copyPickerCloseIcon) },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.padding(padding).fillMaxSize().testTag("copyPicker")) {
                // The routines group, header included, is left out when there are none. The
                // previous-workouts header always shows, with a hint when that list is empty.
                if (routines.isNotEmpty()) {
                    item(content = EditorUi.routinesHeader)
                    // Each row comes from a builder given the whole list, the model, onPick and
                    // start, which is then run for that row's index.
                    items(routines.size) { WorkoutCopyPickerRoutineItem(routines, model, onPick, start).invoke(this, it) }
                }
                item(content = EditorUi.previousWorkoutsHeader)
                if (workouts.isEmpty()) item(content = EditorUi.noWorkoutsYetItem)
                items(workouts.size) { WorkoutCopyPickerWorkoutItem(workouts, model, onPick, start).invoke(this, it) }
            }
        }
    }
}

/** A routine or past workout in the copy picker. */
@Composable
internal fun CopyRow(title: String, sub: String, exercises: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Column(
        modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Long exercise lists are cut to two lines with an ellipsis.
        Text(exercises, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}

/** Heading of a group in a list. */
@Composable
internal fun ListHeader(title: String) {
    // The small bottom padding keeps the header close to the rows it introduces.
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}
