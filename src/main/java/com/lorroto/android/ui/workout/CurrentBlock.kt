/*
 * Renders the workout block being logged as a card: each exercise with a rest picker, an action
 * menu, any pending suggestion, column captions and one editable row per set. Every edit calls an
 * AppModel method keyed by the exercise's or set's id, and the screen redraws from the session and
 * stored data passed back in; the composables keep only menu-open flags of their own. The
 * exercise's LoadKind decides both which captions ExerciseSection shows and which input fields
 * each SetRow shows, so the two must stay matched in width and kind.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.CardioFields
import com.lorroto.android.ui.common.CompactDurationField
import com.lorroto.android.ui.common.CompactNumberField
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.core.CardioMachine
import com.lorroto.core.Exercise
import com.lorroto.core.LoadDisplay
import com.lorroto.core.LoadKind
import com.lorroto.core.SessionBlock
import com.lorroto.core.SessionExercise
import com.lorroto.core.SessionSet
import com.lorroto.core.SetType
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.WorkoutSession

/** Rest choices offered per exercise, in seconds. */
private val REST_CHOICES = listOf(0, 30, 45, 60, 90, 120, 180, 240, 300)

/** The current block, open for logging: each exercise with its suggestion, note, rest and sets. */
@Composable
fun CurrentBlockCard(model: AppModel, data: StoredData, session: WorkoutSession, index: Int, actions: ExerciseActions) {
    // index must be a valid position in session.blocks, or this lookup throws.
    val block = session.blocks[index]
    GbCard(Modifier.testTag("currentBlock")) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // i is the exercise's position inside the block, which block.rest needs to find its
            // rest.
            block.exercises.forEachIndexed { i, e -> ExerciseSection(model, data, block, i, e, actions) }
        }
    }
}

@Composable
private fun ExerciseSection(model: AppModel, data: StoredData, block: SessionBlock, index: Int, e: SessionExercise, actions: ExerciseActions) {
    // An exercise id the model does not know gives null, and the load kind then falls back to
    // STACK so the row still has fields.
    val exercise = model.exercise(e.exerciseId)
    val kind = exercise?.loadKind ?: LoadKind.STACK
    val name = model.name(e.exerciseId)
    val settings = data.settings.weight
    var menu by remember { mutableStateOf(false) }
    var restMenu by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tapping the image does the same as the Details menu item.
            Box(Modifier.clickable { actions.onDetails(e.exerciseId) }) { ExerciseImage(model, e.exerciseId, size = 48.dp, animated = true) }
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Box {
                    // The label is built from the block's rest for this position and whether the
                    // block is a superset; tapping it opens the rest choices.
                    Text(
                        WorkoutFormat.restLabel(block.rest(index), block.isSuperset),
                        modifier = Modifier.clickable { restMenu = true }.testTag("restLabel"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    DropdownMenu(expanded = restMenu, onDismissRequest = { restMenu = false }) {
                        // Each choice is labelled as a non-superset rest and saved with setRest
                        // for this exercise's id.
                        REST_CHOICES.forEach { seconds ->
                            DropdownMenuItem(
                                text = { Text(WorkoutFormat.restLabel(seconds, false)) },
                                onClick = { restMenu = false; model.setRest(seconds, e.id) },
                            )
                        }
                    }
                }
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.exercise_actions_for_x, name)) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    MenuItem(R.string.replace, Icons.Default.SwapHoriz, { menu = false }) { actions.onReplace(e) }
                    MenuItem(R.string.exercise_note, Icons.Default.EditNote, { menu = false }) { actions.onNote(e) }
                    MenuItem(R.string.details, Icons.Default.Info, { menu = false }) { actions.onDetails(e.exerciseId) }
                    // Adding to a superset is offered only when the caller supplies onSuperset,
                    // and removing only when the block already is one.
                    actions.onSuperset?.let { MenuItem(R.string.add_to_superset, Icons.Default.Link, { menu = false }, it) }
                    if (block.isSuperset) MenuItem(R.string.remove_from_superset, Icons.Default.LinkOff, { menu = false }) { model.removeFromSuperset(e.id) }
                    MenuItem(R.string.remove, Icons.Default.Delete, { menu = false }) { model.removeExercise(e.id) }
                }
            }
        }
        e.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // A suggestion shows until it is applied: takeIf keeps it when suggestionApplied is null
        // or false and hides it only for true.
        e.suggestion?.takeIf { e.suggestionApplied != true }?.let { s ->
            val format: (Double) -> String = { WorkoutFormat.suggestionWeight(it, kind, e.barWeight, settings) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${s.shortTitle} · ${s.badge(format)}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Text(s.reason(format), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                TextButton(onClick = { model.useSuggestion(e.id) }, modifier = Modifier.testTag("useSuggestion"), content = `ComposableSingletons$CurrentBlockCardKt`.useSuggestionLabel)
            }
        }
        // Caption widths match the SetRow fields: 32dp for the badge, the flexible previous
        // column, 68dp for weight and reps, 72dp for duration and 40dp for the tick.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Caption(stringResource(R.string.set_caps), Modifier.width(32.dp))
            Caption(stringResource(R.string.previous_caps), Modifier.weight(1f))
            if (kind.usesWeight) Caption(LoadDisplay.columnTitle(kind, settings), Modifier.width(68.dp))
            if (kind.usesReps) Caption(stringResource(R.string.reps_caps), Modifier.width(68.dp))
            if (kind == LoadKind.TIMED) Caption(stringResource(R.string.duration), Modifier.width(72.dp))
            Box(Modifier.width(40.dp))
        }
        e.sets.forEach { set -> SetRow(model, e, set, exercise, kind, name, data) }
        TextButton(onClick = { model.addSet(e.id) }, modifier = Modifier.testTag("addSet"), content = `ComposableSingletons$CurrentBlockCardKt`.addSetLabel)
    }
}

@Composable
private fun RowScope.Caption(text: String, modifier: Modifier) {
    // Single-line, centred captions keep the header on one row above the fields.
    Text(text, modifier, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, maxLines = 1)
}

@Composable
private fun MenuItem(text: Int, icon: ImageVector, close: () -> Unit, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(stringResource(text)) }, leadingIcon = { Icon(icon, null) }, onClick = { close(); onClick() })
}

/** One set: its badge (type menu, delete), last time, the values for its load kind, and the tick. */
@Composable
private fun SetRow(model: AppModel, e: SessionExercise, set: SessionSet, exercise: Exercise?, kind: LoadKind, name: String, data: StoredData) {
    val settings = data.settings.weight
    // label joins the exercise name with the set's title and feeds the accessibility descriptions
    // of every field in the row.
    val label = "$name ${WorkoutFormat.setTitle(set, e)}"
    var typeMenu by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("set_${set.id}")) {
        Box {
            // The badge text acts as the button for the type menu, so it carries its own content
            // description.
            val typeLabel = stringResource(R.string.change_set_type)
            Text(
                WorkoutFormat.setBadge(set, e),
                modifier = Modifier.width(32.dp).clickable { typeMenu = true }.semantics { contentDescription = typeLabel },
                style = Gb.number(MaterialTheme.typography.bodyMedium),
                color = if (set.type == SetType.NORMAL) MaterialTheme.colorScheme.onSurface else Gb.warmupContent(),
                textAlign = TextAlign.Center,
            )
            DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                // One entry per SetType, followed by a delete item that removes the set.
                SetType.entries.forEach { type ->
                    DropdownMenuItem(text = { Text(type.displayName) }, onClick = { typeMenu = false; model.updateSet(set.id, type = type) })
                }
                DropdownMenuItem(
                    text = `ComposableSingletons$CurrentBlockCardKt`.deleteSetText,
                    leadingIcon = `ComposableSingletons$CurrentBlockCardKt`.deleteSetIcon,
                    onClick = { typeMenu = false; model.removeSet(set.id) },
                )
            }
        }
        Text(
            WorkoutFormat.previous(set.previous, exercise, e.barWeight, settings),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // TIMED shows a duration field and CARDIO the cardio fields, with OTHER as the machine
        // when the exercise is unknown; every other kind gets a weight field and a reps field.
        when (kind) {
            LoadKind.TIMED -> CompactDurationField(set.actual.duration, stringResource(R.string.x_duration, label)) { model.updateSet(set.id, duration = it) }
            LoadKind.CARDIO -> CardioFields(set.actual, exercise?.cardioMachine ?: CardioMachine.OTHER, settings.unit, label, Modifier.weight(3f)) { model.updateActual(set.id, it) }
            else -> {
                // The exercise's own bar weight is used if set, otherwise the default; it is used
                // to turn the typed value back into the stored weight.
                val bar = e.barWeight ?: settings.defaultBarWeight
                // A null value, such as from a cleared field, is ignored, so the stored weight is
                // kept.
                CompactNumberField(WorkoutFormat.displayWeight(set.actual.weight, exercise, e.barWeight, settings), stringResource(R.string.x_weight, label), "–") { value ->
                    value?.let { model.updateSet(set.id, weight = LoadDisplay.storedValue(it, kind, bar, settings)) }
                }
                // Reps are edited as an integer field and stored with toInt.
                CompactNumberField(set.actual.reps?.toDouble(), stringResource(R.string.x_reps, label), "–", integer = true) { value ->
                    value?.let { model.updateSet(set.id, reps = it.toInt()) }
                }
            }
        }
        val tickLabel = stringResource(R.string.complete_x, label)
        // toggleSet receives the current completed state, not the new one.
        FilledIconToggleButton(
            checked = set.isCompleted,
            onCheckedChange = { model.toggleSet(set.id, set.isCompleted) },
            modifier = Modifier.size(40.dp).semantics { contentDescription = tickLabel },
            content = `ComposableSingletons$CurrentBlockCardKt`.setTickIcon,
        )
    }
}
