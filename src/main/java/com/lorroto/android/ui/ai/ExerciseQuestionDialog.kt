/*
 * Shows a full-screen AI coach dialog where the user asks free-text questions about one exercise,
 * optionally in the context of one of their routines, and can swap that exercise for a suggested
 * alternative. Targets are built from every routine entry that uses the exercise, and the chosen
 * target plus the equipment set shape each request that ask() sends through the model on a
 * background dispatcher. Answers pile up in an exchange list that is sent back as history on
 * follow-ups. Changing the routine or the equipment clears that list. A replacement goes through a
 * confirm dialog, is rebuilt against the model's current routine, saved, and then a success dialog
 * closes the whole screen.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.R
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.home.rememberLocalPro
import com.lorroto.android.ui.home.saveRoutine
import com.lorroto.android.ui.home.ExerciseDetailsDialog
import com.lorroto.android.ui.settings.ChoiceRow
import com.lorroto.android.ui.settings.SettingsGroup
import com.lorroto.android.ui.social.SignInDialog
import com.lorroto.core.Equipment
import com.lorroto.core.ExerciseProgress
import com.lorroto.core.StoredData
import com.lorroto.core.ai.AIException
import com.lorroto.core.ai.ExerciseAnswer
import com.lorroto.core.ai.ExerciseQuestionRequest
import com.lorroto.core.ai.ReviewChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps the question text in the input field; the counter string resource also says 600, so both
 * must change together.
 */
private const val QUESTION_LIMIT = 600

/**
 * Hosts several overlays at the end (replace confirm, save error, success, sign-in, exercise
 * details), each shown while its state value is non-null or true.
 */
@Composable
fun ExerciseQuestionDialog(
    model: AppModel,
    exerciseId: String,
    routineId: String?,
    routineExerciseId: String?,
    onDismiss: () -> Unit
) {
    // Nothing is drawn until the model has data; a null value renders an empty composition, not a
    // loading state.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val resources = LocalResources.current
    val coroutineScope = rememberCoroutineScope()
    val hasPro = rememberLocalPro()

    // Positions count across all blocks of a routine because blocks are flattened before indexing,
    // so a routine with blocks [A, B] and [C, A] gives the focus exercise A positions 1 and 4. The
    // list is recomputed only when the routines or the exercise id change.
    val targets = remember(data.routines, exerciseId) {
        data.routines.flatMap { routine ->
            routine.blocks.flatMap { it.exercises }
                .mapIndexedNotNull { index, exercise ->
                    if (exercise.exerciseId == exerciseId) Target(routine, exercise, index + 1) else null
                }
        }
    }

    // Prefer the exact routine entry, then any entry in the requested routine.
    val selectedTargetId = rememberSaveable {
        // The initial value is computed once and saved across recreation; if neither lookup
        // matches, the id starts null, which the routine picker shows as advice only.
        mutableStateOf(targets.firstOrNull { it.routine.id == routineId && it.item.id == routineExerciseId }?.id ?: targets.firstOrNull { it.routine.id == routineId }?.id)
    }
    // Resolved on every recomposition, so an id that no longer matches any target yields null and
    // the screen falls back to advice-only behaviour.
    val selectedTarget = targets.find { it.id == selectedTargetId.value }
    
    // Seeded once from the selected routine's exercises, or from all routines when none is
    // selected, plus the focus exercise's own equipment. It is not keyed, so later routine changes
    // do not reseed it.
    val selectedEquipment = remember {
        val routines = selectedTarget?.let { listOf(it.routine) } ?: data.routines
        val initial = routines.flatMap { it.exerciseIds }
            .mapNotNull { model.exercise(it)?.equipment }
            .toSet() + setOfNotNull(model.exercise(exerciseId)?.equipment)
        mutableStateOf(initial)
    }
    
    val question = rememberSaveable { mutableStateOf("") }
    // Held with remember rather than rememberSaveable, so the conversation, loading flag and
    // errors reset when the activity is recreated, while the typed question survives.
    val exchanges = remember { mutableStateOf(emptyList<Exchange>()) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val requestSignIn = remember { mutableStateOf(false) }
    val showSignIn = remember { mutableStateOf(false) }
    // Kept so close can cancel an in-flight request before dismissing.
    val activeJob = remember { mutableStateOf<Job?>(null) }
    
    // Non-null while the replace confirmation dialog is open.
    val pendingReplacement = remember { mutableStateOf<ExerciseAnswer.Alternative?>(null) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // Set by the save callback and opens the success dialog, whose dismissal also closes this
    // screen.
    val replaced = remember { mutableStateOf(false) }
    
    // Non-null while the exercise details dialog for a tapped alternative is open.
    val detailsExerciseId = remember { mutableStateOf<String?>(null) }
    val scrollState = rememberScrollState()

    // Keyed on the count, so it fires when an exchange is appended and scrolls to the new answer;
    // clearing the list also fires it but the empty check skips the scroll.
    LaunchedEffect(exchanges.value.size) {
        if (exchanges.value.isNotEmpty()) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // Called whenever the routine or the equipment changes, because earlier answers were given for
    // the old context and would also be sent back as history.
    val clearAnswers = {
        exchanges.value = emptyList()
        errorMessage.value = null
    }

    val close = {
        activeJob.value?.cancel()
        onDismiss()
    }

    // Snapshots the question, equipment, selected routine, recent history and all earlier
    // exchanges into one request before launching, so edits made while the request runs do not
    // change it.
    fun ask() {
        ask(
            hasPro, exerciseId, selectedTarget, data, model, coroutineScope, isLoading, question,
            selectedEquipment, exchanges, errorMessage, requestSignIn, activeJob,
        )
    }

    AIScreen(
        model,
        title = stringResource(R.string.ask_about_exercise),
        onClose = close,
        closeLabel = stringResource(R.string.close)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp)
                .testTag("exerciseQuestion"),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(text = model.name(exerciseId), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                text = stringResource(R.string.ai_question_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // The picker appears only when some routine uses the exercise; its null option is
            // advice only.
            if (targets.isNotEmpty()) {
                SettingsGroup {
                    ChoiceRow(
                        title = stringResource(R.string.ai_routine_context),
                        selected = selectedTargetId.value,
                        options = listOf<String?>(null) + targets.map { it.id },
                        label = { id ->
                            targets.find { it.id == id }?.let {
                                // Shows the routine name with the 1-based position from targets,
                                // for example the fourth entry of its routine.
                                resources.getString(R.string.ai_x_exercise_x, it.routine.name, it.position)
                            } ?: resources.getString(R.string.ai_advice_only)
                        },
                        onSelect = {
                            if (isLoading.value) return@ChoiceRow
                            selectedTargetId.value = it
                            clearAnswers()
                        },
                        modifier = Modifier.testTag("exerciseQuestionRoutine")
                    )
                }
            }

            // Equipment chips toggle membership in the set sent with the next request.
            Text(stringResource(R.string.ai_available_equipment), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // BODY_ONLY gets no chip, so the user can never toggle it here.
                Equipment.entries.forEach { item ->
                    if (item != Equipment.BODY_ONLY) {
                        AIToggleChip(
                            label = item.displayName,
                            selected = selectedEquipment.value.contains(item),
                            enabled = !isLoading.value
                        ) {
                            // Builds a new set instead of mutating, so the state change is seen
                            // and the chip recomposes.
                            selectedEquipment.value = if (selectedEquipment.value.contains(item)) {
                                selectedEquipment.value - item
                            } else {
                                selectedEquipment.value + item
                            }
                            clearAnswers()
                        }
                    }
                }
            }
            Text(
                text = stringResource(R.string.ai_equipment_caption),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Each exchange is a card with the question and its answer text.
            exchanges.value.forEach { exchange ->
                GbCard(modifier = Modifier.testTag("exerciseAnswer")) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(exchange.question, style = MaterialTheme.typography.titleSmall)
                        Text(exchange.response.answer, style = MaterialTheme.typography.bodyMedium)
                        
                        // Alternatives and their replace buttons appear only on the newest
                        // exchange, so older suggestions cannot be applied.
                        if (exchange.id == exchanges.value.last().id) {
                            exchange.response.alternatives.forEach { alternative ->
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = Gb.smallShape,
                                    color = Gb.card2()
                                ) {
                                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Tapping the name row opens the details dialog for that
                                        // alternative.
                                        Row(
                                            modifier = Modifier.clickable { detailsExerciseId.value = alternative.exerciseId },
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Outlined.Info,
                                                contentDescription = null,
                                                modifier = Modifier.size(18.dp),
                                                tint = MaterialTheme.colorScheme.primary
                                            )
                                            Text(
                                                text = model.name(alternative.exerciseId),
                                                style = MaterialTheme.typography.titleSmall,
                                                color = MaterialTheme.colorScheme.primary
                                            )
                                        }
                                        Text(alternative.reason, style = MaterialTheme.typography.bodyMedium)
                                        Text(
                                            alternative.tradeoff,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        
                                        // Replacing needs a routine target; with advice only the
                                        // card shows a prompt to choose a routine instead of a
                                        // button.
                                        selectedTarget?.let { target ->
                                            val alreadyInRoutine = target.routine.exerciseIds.contains(alternative.exerciseId)
                                            // Disabled when the routine already contains the
                                            // alternative anywhere, or while a request is running;
                                            // the click only opens the confirm dialog.
                                            OutlinedButton(
                                                onClick = { pendingReplacement.value = alternative },
                                                enabled = !alreadyInRoutine && !isLoading.value,
                                                modifier = Modifier.testTag("exerciseReplace-${alternative.exerciseId}")
                                            ) {
                                                Text(stringResource(R.string.ai_replace_in_x, target.routine.name))
                                            }
                                            // Explains why the replace button is disabled.
                                            if (alreadyInRoutine) {
                                                Text(
                                                    text = stringResource(R.string.ai_already_in_routine),
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                            }
                                        } ?: run {
                                            Text(
                                                text = stringResource(R.string.ai_choose_routine_to_replace),
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Longer input, including pasted text, is cut to QUESTION_LIMIT characters rather
                // than rejected.
                OutlinedTextField(
                    value = question.value,
                    onValueChange = { question.value = it.take(QUESTION_LIMIT) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("exerciseQuestionInput"),
                    enabled = !isLoading.value,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { Text(stringResource(R.string.ai_question_placeholder)) },
                    supportingText = { Text(stringResource(R.string.ai_x_of_600, question.value.length)) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 6,
                    minLines = 3,
                    shape = Gb.smallShape
                )
                
                // The error stays until the next ask or a context change clears it.
                errorMessage.value?.let { error ->
                    Text(
                        text = error,
                        modifier = Modifier.testTag("exerciseQuestionError"),
                        color = Gb.warmupContent(),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Shown only when the last failure was classed as needing sign-in; the button
                    // opens the sign-in dialog below.
                    if (requestSignIn.value) {
                        TextButton(onClick = { showSignIn.value = true }) {
                            Text(stringResource(R.string.sign_in))
                        }
                    }
                }

                // The label moves from ask to follow-up once any exchange exists, and shows the
                // asking text while loading; a blank question keeps the button disabled.
                AIPrimaryButton(
                    title = stringResource(if (isLoading.value) R.string.ai_asking_coach else if (exchanges.value.isEmpty()) R.string.ai_ask_coach else R.string.ai_ask_follow_up),
                    icon = Icons.Default.AutoAwesome,
                    onClick = { ask() },
                    enabled = !isLoading.value && question.value.isNotBlank(),
                    modifier = Modifier.testTag("exerciseQuestionSend")
                )
                
                Text(
                    text = stringResource(R.string.ai_question_footnote),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    // The confirm button exists only while a routine is selected; without one the dialog offers
    // only cancel.
    pendingReplacement.value?.let { alternative ->
        AlertDialog(
            onDismissRequest = { pendingReplacement.value = null },
            title = { Text(stringResource(R.string.ai_replace_exercise)) },
            text = { Text(stringResource(R.string.ai_replace_text, model.name(exerciseId), model.name(alternative.exerciseId))) },
            confirmButton = {
                selectedTarget?.let { target ->
                    TextButton(
                        onClick = {
                            pendingReplacement.value = null
                            try {
                                // Reads the model's current routines rather than the snapshot
                                // taken for this composition, so the change applies to the latest
                                // saved routine; a missing routine is turned into an AIException
                                // carrying the replacement message.
                                val currentRoutine = model.current.routines.find { it.id == target.routine.id }
                                    ?: throw AIException(ReviewChanges.replacementMessage())
                                // Targets the specific routine entry by its id, so only the
                                // selected occurrence is swapped even if the exercise appears more
                                // than once.
                                val changes = ReviewChanges.replacingExercise(
                                    itemId = target.item.id,
                                    routine = currentRoutine,
                                    expected = exerciseId,
                                    new = alternative.exerciseId,
                                    library = model.library.lookup,
                                    now = model.now(),
                                    weight = { id, count -> model.startingWeight(id, count) }
                                )
                                // The callback sets replaced, which opens the success dialog.
                                saveRoutine(model, changes) { replaced.value = true }
                            } catch (e: AIException) {
                                // Any AIException from lookup or building the changes is shown in
                                // the save error dialog; the pending replacement is already
                                // cleared.
                                saveError.value = e.aiErrorText()
                            }
                        },
                        modifier = Modifier.testTag("exerciseConfirmReplace")
                    ) {
                        Text(stringResource(R.string.ai_replace_in_x, target.routine.name))
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingReplacement.value = null }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // Dismissing only clears the message, leaving the coach screen and its answers as they were.
    saveError.value?.let { error ->
        AlertDialog(
            onDismissRequest = { saveError.value = null },
            title = { Text(stringResource(R.string.ai_replace_failed)) },
            text = { Text(error) },
            confirmButton = {
                TextButton(onClick = { saveError.value = null }) {
                    Text(stringResource(R.string.ok))
                }
            }
        )
    }

    // Both the OK button and an outside dismiss reset the flag and close the whole screen.
    if (replaced.value) {
        AlertDialog(
            onDismissRequest = {
                replaced.value = false
                onDismiss()
            },
            title = { Text(stringResource(R.string.ai_exercise_replaced)) },
            text = { Text(stringResource(R.string.ai_exercise_replaced_text)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        replaced.value = false
                        onDismiss()
                    },
                    modifier = Modifier.testTag("exerciseReplaced")
                ) {
                    Text(stringResource(R.string.ok))
                }
            }
        )
    }

    // Opened from the sign-in button in the error area.
    if (showSignIn.value) {
        SignInDialog(model = model, onDismiss = { showSignIn.value = false })
    }

    // Drawn last so it sits above the coach screen; closing it returns to the answers.
    detailsExerciseId.value?.let { detailsId ->
        ExerciseDetailsDialog(model, detailsId, onDismiss = { detailsExerciseId.value = null })
    }
}

internal fun ask(
    hasPro: (ProFeature) -> Boolean,
    exerciseId: String,
    selectedTarget: Target?,
    data: StoredData,
    model: AppModel,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    question: MutableState<String>,
    selectedEquipment: MutableState<Set<Equipment>>,
    exchanges: MutableState<List<Exchange>>,
    errorMessage: MutableState<String?>,
    requestSignIn: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
) {
    // Blocks double sends and returns silently when the AI_COACH pro check fails.
    if (isLoading.value || !hasPro(ProFeature.AI_COACH)) return
    val routine = selectedTarget?.routine
    val req = ExerciseQuestionRequest.make(
        exerciseId = exerciseId,
        question = question.value,
        equipment = selectedEquipment.value,
        routine = routine,
        history = ExerciseProgress.history(data.workouts, exerciseId, limit = 5),
        messages = exchanges.value.map { ExerciseQuestionRequest.Message(it.question, it.response.answer) },
        library = model.library.lookup
    )
    
    // Set before launching so the send button, inputs and pickers are disabled for the whole
    // request.
    isLoading.value = true
    errorMessage.value = null
    // Main.immediate starts the coroutine without a dispatch hop when already on the main
    // thread, and state writes after the IO call happen back on main.
    activeJob.value = coroutineScope.launch(Dispatchers.Main.immediate) {
        try {
            val answer = withContext(Dispatchers.IO) {
                fetchExerciseAnswer(model, req)
            }
            // Runs after the network call; if it throws, the answer is dropped and handled by
            // the catch below like any other failure.
            answer.validate(req, model.library.lookup)
            exchanges.value = exchanges.value + Exchange(req.question, answer)
            // The question is cleared only on success, so a failed question stays in the field
            // for a retry.
            question.value = ""
        } catch (e: Exception) {
            // Rethrown so a cancel from close or from leaving the composition ends the
            // coroutine without showing an error.
            if (e is CancellationException) throw e
            errorMessage.value = e.aiErrorText()
            // Decides whether the error area offers a sign-in button.
            requestSignIn.value = e.needsSignIn()
        } finally {
            // Runs on success, failure and cancellation, so the UI never stays stuck in the
            // loading state.
            isLoading.value = false
        }
    }
}
