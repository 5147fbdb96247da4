/*
 * The live workout's screens: a full-screen view of the active session's plan, a compact bar shown
 * above the tabs, and the cards and chips used to edit blocks. Both screens read model.data and
 * draw nothing while there is no stored data or no active session, so they vanish as soon as the
 * workout ends. Edits go through AppModel calls such as addExercises, replaceExercise, switchTo
 * and workoutEdit, and the screens redraw from the data those calls update. WorkoutScreen keeps
 * local state for which overlay is open: the picker through an AddBlockKind, the superset sheet by
 * block id, the note dialog, and the finish sheet.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.ExerciseDetailRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.WorkoutDetailRoute
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.home.ExercisePicker
import com.lorroto.core.SessionBlock
import com.lorroto.core.SessionExercise
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.WorkoutSession
import com.lorroto.core.elapsed
import com.lorroto.core.isComplete
import com.lorroto.core.removeExerciseAndAsk
import com.lorroto.core.secondsBetween
import com.lorroto.core.status

/** What the exercise picker is open for: a new block, or replacing one exercise. */
sealed interface AddBlockKind {
    /**
     * Opens the picker in multi-select with nothing preselected; every picked exercise is handed
     * to model.addExercises.
     */
    data object Exercise : AddBlockKind
    /**
     * Carries the session exercise being replaced; the picker opens in single-select with its
     * exerciseId preselected, and only the first pick is used.
     */
    data class Replace(val exercise: SessionExercise) : AddBlockKind
}

/** Remove a whole block; removing the current one asks what comes next. */
fun removeBlock(model: AppModel, blockId: String) {
    // Folds over the block's exercises, so each removeExerciseAndAsk sees the session left by the
    // previous one, all with the same now. For a block holding A and B: s, then s without A, then
    // that without B. An unknown blockId gives an empty list, and the fold returns s unchanged.
    model.workoutEdit { s, _, now ->
        s.blocks.firstOrNull { it.id == blockId }?.exercises.orEmpty()
            .fold(s) { acc, e -> acc.removeExerciseAndAsk(e.id, now) }
    }
}

/** The full-screen live workout: the plan with the current block open, the controls, and its sheets. */
@Composable
fun WorkoutScreen(model: AppModel, navigator: Navigator, onClose: () -> Unit) {
    // Returning here also skips every sheet below, so none can stay open once the workout is gone.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val session = data.active ?: return
    val ui = model.workoutUi
    val toast by ui.toast.collectAsStateWithLifecycle()
    val now by rememberNow()
    // finishing survives configuration changes, while noteFor is only remembered. easeHidden is
    // keyed to session.id, so a new session shows its ease-in card again.
    var finishing by rememberSaveable { mutableStateOf(false) }
    var noteFor by remember { mutableStateOf<SessionExercise?>(null) }
    var easeHidden by rememberSaveable(session.id) { mutableStateOf(false) }
    // Kept as MutableState objects rather than delegated vars so they can be passed into
    // WorkoutItemContent, which sets them too.
    val adding = remember { mutableStateOf<AddBlockKind?>(null) }
    val supersetFor = remember { mutableStateOf<String?>(null) }
    val actions = remember(model, navigator) {
        // Opening details first calls onClose to leave the full-screen workout, then opens the
        // exercise route. Passing null for onSuperset leaves superset pairing out of these
        // actions.
        ExerciseActions(
            onReplace = { adding.value = AddBlockKind.Replace(it) },
            onNote = { noteFor = it },
            onDetails = { onClose(); navigator.open(ExerciseDetailRoute(it)) },
            onSuperset = null,
        )
    }
    // A finish asked for from outside (the notification) opens the finish sheet once.
    val finishRequests by model.finishRequests.collectAsStateWithLifecycle()
    LaunchedEffect(finishRequests) {
        // The counter is compared with the count stored on model.workoutUi, so each request opens
        // the sheet once. If handled is 2 and finishRequests becomes 3, the sheet opens and
        // handled becomes 3. A later recomposition, or reopening the screen with 3, leaves the
        // sheet closed.
        if (finishRequests > ui.handledFinishRequests) {
            ui.handledFinishRequests = finishRequests
            finishing = true
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only minimises: onClose leaves the session active, and the mini bar and notification
            // keep it reachable.
            IconButton(onClick = onClose, modifier = Modifier.testTag("minimiseWorkout"), content = `ComposableSingletons$WorkoutEntryKt`.minimiseWorkoutIcon)
            Column(Modifier.weight(1f)) {
                Text(session.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(WorkoutFormat.duration(session.elapsed(now)), style = Gb.number(MaterialTheme.typography.bodySmall), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Shows the done label once every block is complete, but only if the plan has blocks;
            // an empty plan keeps the finish label.
            TextButton(
                onClick = { finishing = true },
                modifier = Modifier.testTag("finishWorkout"),
                content = if (session.isComplete && session.blocks.isNotEmpty()) `ComposableSingletons$WorkoutEntryKt`.doneLabel
                    else `ComposableSingletons$WorkoutEntryKt`.finishLabel,
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Built from the current blocks on each composition; the items below call it by index.
            val content = WorkoutItemContent(session.blocks, session, supersetFor, model, data, actions, adding)
            LazyColumn(
                Modifier.fillMaxSize().testTag("workoutList"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The ease-in card comes first, but only when the session has an ease-in plan that
                // was not dismissed for this session.
                session.easeIn?.takeIf { !easeHidden }?.let { plan ->
                    item(key = "easeIn") { EaseInCard(model, plan) { easeHidden = true } }
                }
                // Keys are block ids, so item state follows a block when blocks are removed or
                // reordered.
                items(session.blocks.size, key = { session.blocks[it].id }) { with(content) { invoke(it) } }
                item(key = "add") {
                    OutlinedButton(
                        onClick = { adding.value = AddBlockKind.Exercise },
                        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("chooseExercises"),
                        content = `ComposableSingletons$WorkoutEntryKt`.chooseExercisesLabel,
                    )
                }
                // With no blocks, the hint sits under the add button.
                if (session.blocks.isEmpty()) item(key = "hint", content = `ComposableSingletons$WorkoutEntryKt`.planHintText)
            }
            // Drawn over the bottom of the list box, not as part of the list.
            toast?.let {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).testTag("workoutToast"),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.inverseSurface,
                ) { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.inverseOnSurface) }
            }
        }
        // The controls' finish callback opens the same finish sheet as the header button.
        WorkoutControls(model, data, session) { finishing = true }
    }

    // Each exit path clears adding first, which closes the picker before the model call runs.
    adding.value?.let { kind ->
        val replace = (kind as? AddBlockKind.Replace)?.exercise
        ExercisePicker(
            model = model,
            title = stringResource(if (replace != null) R.string.replace else R.string.add_exercise),
            multi = replace == null,
            onClose = { adding.value = null },
            selectedId = replace?.exerciseId,
        ) { picked ->
            adding.value = null
            // In add mode every pick is added; in replace mode only the first counts, and an empty
            // pick changes nothing.
            if (replace == null) model.addExercises(picked)
            else picked.firstOrNull()?.let { model.replaceExercise(replace.id, it) }
        }
    }
    // The superset sheet stays open while supersetFor holds a block id, which WorkoutItemContent
    // sets.
    supersetFor.value?.let { SupersetSheet(model, session, it) { supersetFor.value = null } }
    noteFor?.let { NoteDialog(model, it) { noteFor = null } }
    // The up-next sheet shows whenever the session has an upNext value, and its callback opens the
    // finish sheet.
    session.upNext?.let { UpNextSheet(model, session) { finishing = true } }
    if (finishing) {
        // onAddExercise swaps the finish sheet for the picker in add mode. On save the screen
        // closes first; a null id only closes it. A non-null id selects History, then opens that
        // workout's detail.
        FinishSheet(
            model, data, session,
            onDismiss = { finishing = false },
            onAddExercise = { finishing = false; adding.value = AddBlockKind.Exercise },
        ) { id ->
            finishing = false
            onClose()
            // The saved workout opens in History.
            id?.let { navigator.select(Tab.HISTORY); navigator.open(WorkoutDetailRoute(it)) }
        }
    }
}

/** The bar above the tabs while a workout runs: where it stands, its clock, and a quick complete. */
@Composable
fun MiniWorkoutBar(model: AppModel, onOpen: () -> Unit) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val session = data.active ?: return
    val now by rememberNow()
    // Recomputed on every recomposition from the session and settings, with lookups through
    // model::exercise and model::name.
    val ongoing = WorkoutController.ongoing(session, data.settings, model::exercise, model::name)
    Surface(onClick = onOpen, tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().testTag("miniWorkoutBar")) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(ongoing.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(ongoing.text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A running timer counts down; otherwise the workout's time counts up.
            val seconds = ongoing.countdownTo?.let { secondsBetween(now, it).coerceAtLeast(0.0) } ?: session.elapsed(now)
            Text(WorkoutFormat.duration(seconds), style = Gb.number(MaterialTheme.typography.titleSmall))
            val primary = ongoing.primary
            // A TIMING phase gets a done button. A LIFTING phase gets the complete-set icon unless
            // its primary action starts a timer. Any other phase, or no primary action, shows no
            // button.
            if (primary != null && primary.phase == WorkoutController.PhaseKind.TIMING) {
                FilledTonalButton(onClick = { model.primaryAction(primary) }, content = `ComposableSingletons$WorkoutEntryKt`.doneLabel)
            } else if (primary != null && primary.phase == WorkoutController.PhaseKind.LIFTING && !ongoing.primaryStartsTimer) {
                FilledIconButton(
                    onClick = { model.primaryAction(primary) },
                    modifier = Modifier.testTag("miniCompleteSet"),
                    content = `ComposableSingletons$WorkoutEntryKt`.completeSetIcon,
                )
            }
        }
    }
}

/** An upcoming or earlier block: its plan row, and a menu to switch to it or change its superset. */
@Composable
fun PlanBlockCard(model: AppModel, data: StoredData, session: WorkoutSession, block: SessionBlock, number: Int, onPair: (() -> Unit)?) {
    // Each card keeps its own menu state, so only the tapped card's menu opens.
    var menu by remember { mutableStateOf(false) }
    Card(
        onClick = { menu = true },
        modifier = Modifier.fillMaxWidth().testTag("planBlock$number"),
        shape = Gb.cardShape,
        colors = CardDefaults.cardColors(containerColor = Gb.card()),
    ) {
        Box {
            PlanRow(model, block, session.status(block.id))
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Completed blocks offer no switch. The switch passes the current block id along
                // with the chosen one.
                if (!block.isCompleted) DropdownMenuItem(
                    text = `ComposableSingletons$WorkoutEntryKt`.switchToItText,
                    leadingIcon = `ComposableSingletons$WorkoutEntryKt`.switchToItIcon,
                    onClick = { menu = false; model.switchTo(block.id, session.currentBlockId) },
                )
                // The superset item appears only when the caller passes a pairing action.
                onPair?.let {
                    DropdownMenuItem(
                        text = `ComposableSingletons$WorkoutEntryKt`.addToSupersetText,
                        leadingIcon = `ComposableSingletons$WorkoutEntryKt`.addToSupersetIcon,
                        onClick = { menu = false; it() },
                    )
                }
                // Splitting is offered only for a block that is already a superset.
                if (block.isSuperset) DropdownMenuItem(
                    text = `ComposableSingletons$WorkoutEntryKt`.splitSupersetText,
                    leadingIcon = `ComposableSingletons$WorkoutEntryKt`.splitSupersetIcon,
                    onClick = { menu = false; SplitSupersetAction(model, block)() },
                )
            }
        }
    }
}

/** Plan edits under the current block: add an exercise, pair it into a superset, remove it. */
@Composable
fun EditChips(block: SessionBlock, onAdd: () -> Unit, onPair: (() -> Unit)?, onRemove: () -> Unit) {
    // The row scrolls sideways, so all three chips stay reachable on narrow screens.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("editChips_${block.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AssistChip(onClick = onAdd, label = { Text(stringResource(R.string.add_exercise)) }, leadingIcon = { Icon(Icons.Default.Add, null, Modifier.size(18.dp)) })
        // The superset chip appears only when a pairing action is given; add and remove always
        // show.
        onPair?.let {
            AssistChip(onClick = it, label = { Text(stringResource(R.string.superset)) }, leadingIcon = { Icon(Icons.Default.Link, null, Modifier.size(18.dp)) })
        }
        AssistChip(onClick = onRemove, label = { Text(stringResource(R.string.remove)) }, leadingIcon = { Icon(Icons.Default.Delete, null, Modifier.size(18.dp)) })
    }
}
