/*
 * Runs a progress check-in as a Compose dialog. It collects a goal and notes, builds and sends a
 * review request off the main thread, then shows the suggested changes grouped by routine, where
 * each one can be selected, deselected or fixed. Selected changes are turned into updated routines
 * and saved after one confirmation. `phase` moves from Asking to Reviewing and then to Result or
 * Failed. Result and Failed can both return to Asking. The maps and sets that track changes,
 * selection, edits and weights are shared by the helpers below, and each change is named by the
 * same `key#index` string in all of them.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.Routine
import com.lorroto.core.RoutineList
import com.lorroto.core.StoredData
import com.lorroto.core.ai.ReviewChanges
import com.lorroto.core.ai.ReviewWeights
import com.lorroto.core.ai.RoutineChange
import com.lorroto.core.swiftRounded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Progress check-in: the AI names changes per routine; each change can be fixed on its card, and Apply writes the chosen routines after one confirmation. */
@Composable
fun ProgressReviewDialog(model: AppModel, weeks: Int, onDismiss: () -> Unit, onUpdated: (List<Routine>) -> Unit) {
    // Until the model has loaded data, the dialog renders nothing at all.
    val data by model.data.collectAsStateWithLifecycle()
    val d = data ?: return
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // `goal` and `notes` are rememberSaveable, so they survive recreation of the state. The review
    // state below uses plain remember, so after recreation it resets and the phase starts again at
    // Asking.
    var goal by rememberSaveable { mutableStateOf("muscle") }
    var notes by rememberSaveable { mutableStateOf("") }
    var phase by remember { mutableStateOf<ProgressPhase>(ProgressPhase.Asking) }
    // Kept so that `close` can cancel a review that is still running.
    var job by remember { mutableStateOf<Job?>(null) }
    /** Each routine's changes in the order the review named them; a change is identified as `key#index`. */
    var changes by remember { mutableStateOf<Map<String, List<RoutineChange>>>(emptyMap()) }
    /** Routine key → the routine id the review means. */
    var ids by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Holds `key#index` names of the changes that Apply will write. It is filled with every change
    // when a review arrives.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds `key#index` names of the changes the user has fixed in the editor. The change rows use
    // it to show that a change was edited.
    var edited by remember { mutableStateOf<Set<String>>(emptySet()) }
    /** The change being fixed, as routine key and index. */
    var pending by remember { mutableStateOf<Pair<String, Int>?>(null) }
    // For each routine key, maps `ReviewWeights.key(id, setIndex)` to a weight. `updatedRoutine`
    // reads it as the weight lookup it passes to `ReviewChanges.apply`.
    var weights by remember { mutableStateOf<Map<String, Map<String, Double>>>(emptyMap()) }
    var confirming by remember { mutableStateOf(false) }

    // Returns null if the review's key has no id, or if no routine in the current data has that
    // id.
    fun routineFor(key: String): Routine? = ids[key]?.let { id -> d.routines.firstOrNull { it.id == id } }

    // Applies only the selected changes of one routine, in review order. For example, with three
    // changes and only `k#0` and `k#2` selected, changes 0 and 2 are applied. Returns null when
    // nothing is selected, so that routine is neither shown as changed nor saved.
    fun updatedRoutine(key: String): Routine? {
        val routine = routineFor(key) ?: return null
        val all = changes[key] ?: return null
        val chosen = all.filterIndexed { i, _ -> "$key#$i" in selected }
        if (chosen.isEmpty()) return null
        val w = weights[key] ?: emptyMap()
        return ReviewChanges.apply(chosen, routine, model.library.lookup, model.now()) { id, setIndex -> w[ReviewWeights.key(id, setIndex)] }
    }

    fun updatedRoutines(): List<Routine> {
        // Orders keys by the number after their first character, so "R2" comes before "R10". A key
        // with no such number counts as 0, and because sortedBy is stable those keys keep their
        // map order.
        val keys = changes.keys.sortedBy { it.drop(1).toIntOrNull() ?: 0 }
        return keys.mapNotNull { updatedRoutine(it) }
    }

    /** Cancels a running review before dismissing. */
    fun close() {
        // Cancelling first stops a review in flight from writing state after the dialog is gone.
        job?.cancel()
        onDismiss()
    }

    fun start() {
        // The phase is set before launching so the thinking screen shows at once.
        phase = ProgressPhase.Reviewing
        // Runs on the main dispatcher so every state write stays on the main thread. Request
        // building and the network call are moved to Default and IO.
        job = scope.launch(Dispatchers.Main.immediate) {
            try {
                val (request, routineIds) = withContext(Dispatchers.Default) {
                    buildRequest(model, weeks = weeks, data = d, goalId = goal, notes = notes)
                }
                // Must be assigned before filtering, because `routineFor` reads `ids`.
                ids = routineIds
                val review = withContext(Dispatchers.IO) { requestReview(model, request) }
                // Only referenced routines, keyed by the review's key.
                val kept = linkedMapOf<String, List<RoutineChange>>()
                // Review entries whose key does not resolve to a routine are dropped. The linked
                // map keeps the remaining entries in the review's order.
                for (entry in review.routines) {
                    if (routineFor(entry.key) != null) kept[entry.key] = entry.changes
                }
                changes = kept
                selected = kept.flatMap { (key, all) -> all.indices.map { "$key#$it" } }.toSet()
                // Clears edit marks left over from an earlier review.
                edited = emptySet()
                // Weights are derived from the kept changes only, after filtering.
                weights = withContext(Dispatchers.Default) { weightsFor(kept, ids, d, model) }
                phase = ProgressPhase.Result(review)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other error goes to the failure screen, along with whether signing in would
                // help.
                phase = ProgressPhase.Failed(e.aiErrorText(), e.needsSignIn())
            }
        }
    }

    fun toggleSelected(key: String) {
        selected = if (key in selected) selected - key else selected + key
    }

    // Replaces the change at `index`, which must lie within that routine's list. Only this
    // routine's weights are recomputed, and they are built from the whole updated list.
    fun applyChange(key: String, index: Int, routine: Routine, newChange: RoutineChange) {
        val updated = (changes[key] ?: emptyList()).toMutableList()
        updated[index] = newChange
        changes = changes + (key to updated)
        edited = edited + "$key#$index"
        selected = selected + "$key#$index" // a fixed change is one you mean to apply
        weights = weights + (key to reviewWeights(model, updated, routine))
    }

    // Recomputed on every recomposition, so the confirm dialog's label and the saved routines
    // always match the current selection.
    val routines = updatedRoutines()
    AIScreen(
        model = model,
        title = stringResource(R.string.ai_progress_review),
        onClose = ::close,
        bottom = {
            when (val reviewPhase = phase) {
                is ProgressPhase.Asking -> AIBottomBar {
                    AIPrimaryButton(stringResource(R.string.ai_review_my_progress), onClick = ::start, modifier = Modifier.testTag("progressStart"), icon = Icons.Default.AutoAwesome)
                }
                is ProgressPhase.Result -> AIBottomBar {
                    // When no change survived filtering, the only action offered is Done.
                    if (changes.isEmpty()) {
                        AIPrimaryButton(stringResource(R.string.done), onClick = ::close, modifier = Modifier.testTag("progressDone"))
                    } else {
                        // The count shown is the number of selected changes, not the number of
                        // routines.
                        AIPrimaryButton(
                            if (selected.isEmpty()) stringResource(R.string.ai_choose_changes) else pluralStringResource(R.plurals.ai_apply_x_changes, selected.size, selected.size),
                            onClick = { confirming = true },
                            modifier = Modifier.testTag("progressApply"),
                            enabled = selected.isNotEmpty(),
                        )
                    }
                    // Going back keeps the goal and notes. The old changes remain until the next
                    // `start` replaces them.
                    AISecondaryButton(stringResource(R.string.ai_try_another_goal), onClick = { phase = ProgressPhase.Asking })
                }
                else -> Unit
            }
        },
    ) { padding ->
        when (val current = phase) {
            is ProgressPhase.Asking ->
                Column(
                    Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The intro wording uses `weeks` both to pick the plural form and as its
                    // argument.
                    AITitle(stringResource(R.string.ai_hows_training_going), pluralStringResource(R.plurals.ai_progress_intro, weeks, weeks))
                    Text(stringResource(R.string.ai_your_goal), style = MaterialTheme.typography.titleSmall)
                    for (option in trainingGoals) {
                        AIChoiceCard(
                            title = stringResource(option.title),
                            detail = stringResource(option.detail),
                            selected = goal == option.id,
                            onClick = { goal = option.id },
                            modifier = Modifier.testTag("progressGoal-${option.id}"),
                            icon = option.icon,
                        )
                    }
                    Text(stringResource(R.string.ai_anything_else), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 6.dp))
                    AINotesField(notes, { notes = it }, stringResource(R.string.ai_progress_notes_hint))
                }

            is ProgressPhase.Reviewing ->
                AIThinking(
                    title = pluralStringResource(R.plurals.ai_reviewing_last_x_weeks, weeks, weeks),
                    messages = listOf(
                        resources.getString(R.string.ai_tip_lifts),
                        resources.getString(R.string.ai_tip_bests_stalls),
                        resources.getString(R.string.ai_tip_counting_sets),
                        resources.getString(R.string.ai_tip_routines),
                    ),
                    modifier = Modifier.padding(padding),
                    note = stringResource(R.string.ai_takes_20_seconds),
                )

            is ProgressPhase.Result ->
                LazyColumn(
                    Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .testTag("progressResult"),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val review = current.review
                    // The header is built with plain resource lookups because `item` content is
                    // composed separately.
                    item("header") { AIResultHeader(resources.getString(R.string.ai_progress_review_caps), resources.getQuantityString(R.plurals.ai_last_x_weeks, weeks, weeks), review.summary) }
                    item("points") {
                        AIIssues(wins = review.wins, concerns = review.concerns) {
                            // The focus point is shown only when the review gave a non-empty
                            // focus.
                            if (review.focus.isNotEmpty()) AIPoint(stringResource(R.string.ai_next_4_weeks), review.focus, icon = Icons.Filled.TrackChanges)
                        }
                    }
                    // Marks a review that names no applicable changes.
                    if (changes.isEmpty()) item("none") { AINoIssues() }

                    // Uses the same ordering as `updatedRoutines`, so the cards appear in the
                    // order routines are saved.
                    for (key in changes.keys.sortedBy { it.drop(1).toIntOrNull() ?: 0 }) {
                        // Skips keys whose routine has disappeared from the data since the review
                        // arrived.
                        val routine = routineFor(key) ?: continue
                        val routineChanges = changes[key] ?: continue
                        item("routine-$key") {
                            // Computed inside the item so that the before and after durations
                            // follow the current selection. When it is null, no duration line is
                            // shown.
                            val updated = updatedRoutine(key)
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.Bottom) {
                                    Text(routine.name, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                    updated?.let {
                                        // Both figures are `estimatedDuration` divided by 60 and
                                        // rounded. For example, 2700 becomes 45.
                                        Text(
                                            stringResource(R.string.ai_minutes_before_after, (routine.estimatedDuration / 60.0).swiftRounded().toInt(), (it.estimatedDuration / 60.0).swiftRounded().toInt()),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                    }
                                }
                                // Each row's selection name matches the `key#index` entries in
                                // `selected`, while its test tag uses `key-index`.
                                AIChangeList(routineChanges.size) { index ->
                                    val name = "$key#$index"
                                    AIChangeRow(
                                        model = model,
                                        change = routineChanges[index],
                                        routine = routine,
                                        selected = name in selected,
                                        edited = name in edited,
                                        tag = "$key-$index",
                                        onSelect = { toggleSelected(name) },
                                        onEdit = { pending = key to index },
                                    )
                                }
                            }
                        }
                    }
                    // The footnote is always the last item, after every routine card.
                    item("footnote") { AIFootnote(stringResource(R.string.ai_progress_footnote)) }
                }

            is ProgressPhase.Failed ->
                AIFailure(model = model, message = current.message, needsSignIn = current.signIn, modifier = Modifier.padding(padding), onTryAgain = ::start, onChangeAnswers = { phase = ProgressPhase.Asking })
        }
    }

    // Editor for the change being fixed.
    pending?.let { (key, index) ->
        val routine = routineFor(key) ?: return@let
        // `getOrNull` guards against a pending index that no longer exists in the current list.
        val change = changes[key]?.getOrNull(index) ?: return@let
        // Dismissing clears `pending`, which removes the editor. A fixed change replaces the
        // original and is selected automatically.
        AIChangeEditor(model, change, routine, onDismiss = { pending = null }) { newChange -> applyChange(key, index, routine, newChange) }
    }

    if (confirming) {
        // On confirm, the pre-update versions of the routines are looked up by id from the loaded
        // data and handed to `onUpdated` once the save completes. The save folds
        // `RoutineList.saving` over the freshly loaded routine list rather than the snapshot `d`.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        val saved = routines.mapNotNull { routine -> d.routines.find { it.id == routine.id } }
                        model.update({ onUpdated(saved); onDismiss() }) { loaded ->
                            loaded.copy(routines = routines.fold(loaded.routines) { list, routine -> RoutineList.saving(list, routine, model.now()) })
                        }
                    },
                    modifier = Modifier.testTag("progressUpdate"),
                ) {
                    // When exactly one routine changes, the button names it; otherwise it shows
                    // the count.
                    Text(if (routines.size == 1) stringResource(R.string.ai_update_x, routines[0].name) else pluralStringResource(R.plurals.ai_update_x_routines, routines.size, routines.size))
                }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(pluralStringResource(R.plurals.ai_update_x_routines_question, routines.size, routines.size)) },
            text = { Text(stringResource(R.string.ai_update_body)) },
        )
    }
}
