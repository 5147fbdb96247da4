/*
 * Shared Compose pieces for the AI dialogs: a full-screen shell gated by consent, question widgets
 * (choice cards, number and toggle chips, a notes field), a rotating progress view, a failure view
 * with optional sign-in, result and change-list parts, buttons and a timed undo bar. AIScreen
 * reads the acceptance flag from the model's data flow. Until that flag is true, it replaces both
 * the body and the bottom bar with the notice and its accept button, so callers only pass their
 * real content. The other composables keep no shared state: each takes its values and callbacks
 * from the caller, and several set test tags so their nodes can be found by name.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.AppText
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.home.DialogTopBar
import com.lorroto.android.ui.home.FullScreenDialog
import com.lorroto.android.ui.social.SignInDialog
import com.lorroto.core.Routine
import com.lorroto.core.ai.AIException
import com.lorroto.core.ai.AISignInNeededException
import com.lorroto.core.ai.ReviewIssue
import com.lorroto.core.ai.RoutineChange
import kotlinx.coroutines.delay

/** The goals offered for a progress review; the ids are what the request sends. */
internal val trainingGoals = listOf(
    AIOption("muscle", R.string.ai_goal_muscle, R.string.ai_goal_muscle_detail, Icons.Default.FitnessCenter),
    AIOption("strength", R.string.ai_goal_strength, R.string.ai_goal_strength_detail, Icons.Default.Scale),
    AIOption("fat_loss", R.string.ai_goal_fat_loss, R.string.ai_goal_fat_loss_detail, Icons.Default.DirectionsRun),
    AIOption("general", R.string.ai_goal_general, R.string.ai_goal_general_detail, Icons.Default.Contrast),
)

/** True when the failure only needs the user to sign in. */
internal fun Throwable.needsSignIn(): Boolean = this is AISignInNeededException

/** The text shown for a failed AI request: the coach's own message, else the connection text. */
internal fun Throwable.aiErrorText(): String =
    (this as? AIException)?.message ?: AppText.string(R.string.ai_couldnt_reach)

/**
 * A full-screen AI dialog. Until the AI notice is accepted it shows the notice instead of
 * [content], so no request can be started before consent.
 */
@Composable
fun AIScreen(
    model: AppModel,
    title: String,
    onClose: () -> Unit,
    closeLabel: String = stringResource(R.string.close),
    bottom: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Null data, or a flag that isn't true, counts as not accepted, so the notice stays up until
    // loaded data says otherwise.
    val accepted = model.data.collectAsStateWithLifecycle().value?.aiAccepted == true
    FullScreenDialog(onDismiss = onClose) {
        // safeDrawing insets make the padding passed to content keep it clear of system bars and
        // cutouts inside the full-screen dialog.
        Scaffold(
            topBar = { DialogTopBar(title, onClose, closeLabel) },
            bottomBar = {
                if (accepted) bottom() else AIBottomBar {
                    // Accepting goes through the model. Once the data flow emits aiAccepted as
                    // true, this recomposes and swaps in the caller's bottom bar and content.
                    AIPrimaryButton(stringResource(R.string.ai_agree_continue), { model.acceptAINotice() }, Modifier.testTag("aiNoticeAccept"))
                }
            },
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { padding ->
            if (accepted) content(padding) else AINotice(Modifier.padding(padding))
        }
    }
}

/**
 * The consent notice is a scrolling title and data text, then one checked point per string in the
 * listed order. It has no button of its own, because the accept button sits in AIScreen's bottom
 * bar.
 */
@Composable
private fun AINotice(modifier: Modifier) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("aiNotice"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AITitle(stringResource(R.string.ai_notice_title), stringResource(R.string.ai_notice_data))
        listOf(R.string.ai_notice_wrong, R.string.ai_notice_form, R.string.ai_notice_medical, R.string.ai_notice_risk, R.string.ai_notice_account)
            .forEach { AIPoint(stringResource(it), null, Icons.Default.Check) }
    }
}

/**
 * A bold headline over a muted subtitle, used as the heading of the notice.
 */
@Composable
fun AITitle(title: String, subtitle: String) {
    Column(Modifier.padding(bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A selectable card for one answer. */
@Composable
fun AIChoiceCard(
    title: String,
    detail: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // The whole card is the click target. Selection shows twice, as the primaryContainer color and
    // the trailing check icon.
    Surface(
        modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = Gb.cardShape,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Gb.card(),
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null icon leaves no gap, so cards without icons start their text at the padding.
            icon?.let { Icon(it, null, tint = MaterialTheme.colorScheme.primary) }
            // The weight lets the text take the leftover width, which keeps the check icon at the
            // end of the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (selected) Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/** One chip per number; tags are "[tag]-value". */
@Composable
fun AINumberRow(options: List<Int>, selected: Int, tag: String, onSelect: (Int) -> Unit) {
    // Chips wrap onto new lines when they don't fit. Only horizontal spacing is set, so wrapped
    // lines sit with no vertical gap.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected only when its value equals selected. With options 30, 45, 60,
        // selected 45 and tag "planMinutes", only the middle chip is selected, and it is tagged
        // "planMinutes-45". A selected value not in the options leaves every chip unselected.
        options.forEach { value ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(value.toString()) },
                modifier = Modifier.testTag("$tag-$value"),
            )
        }
    }
}

/**
 * Only forwards selected and enabled from the caller, so a disabled chip ignores taps whatever its
 * selection.
 */
@Composable
fun AIToggleChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, enabled = enabled)
}

@Composable
fun AINotesField(value: String, onChange: (String) -> Unit, hint: String) {
    // The field is controlled: it shows value and reports each edit through onChange, so the text
    // only changes once the caller stores it.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag("aiNotes"),
        placeholder = { Text(hint) },
        minLines = 3,
        shape = Gb.smallShape,
    )
}

/** Shown while the coach works: a spinner, [title] and the [messages] in turn. */
@Composable
fun AIThinking(title: String, messages: List<String>, modifier: Modifier = Modifier, note: String? = null) {
    // The index survives recomposition but isn't reset when messages changes, which is why the
    // text below is read with getOrNull.
    var index by remember { mutableIntStateOf(0) }
    // The effect is keyed on messages, so a list that isn't equal restarts the timer. The loop
    // never runs for an empty list, and it is cancelled when this view leaves the composition.
    LaunchedEffect(messages) {
        while (messages.isNotEmpty()) {
            delay(2_000)
            // Wraps round: with four messages the index goes 0, 1, 2, 3, 0, one step every two
            // seconds.
            index = (index + 1) % messages.size
        }
    }
    Column(
        modifier.fillMaxSize().padding(32.dp).testTag("aiThinking"),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(title, style = MaterialTheme.typography.titleMedium)
        // Nothing is shown for an empty list, or for an index left past the end of a shorter new
        // list.
        messages.getOrNull(index)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

/** A failed request: the message, try again, change answers and, when needed, sign in. */
@Composable
fun AIFailure(
    model: AppModel,
    message: String,
    needsSignIn: Boolean,
    modifier: Modifier = Modifier,
    onTryAgain: () -> Unit,
    onChangeAnswers: () -> Unit,
) {
    // The sign-in state is local to this view, so it is dropped when the failure view leaves the
    // composition.
    var signingIn by remember { mutableStateOf(false) }
    Column(
        modifier.fillMaxSize().padding(32.dp).testTag("aiFailure"),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Warning, null, tint = Gb.warmupContent())
        Text(message, Modifier.testTag("aiFailureMessage"), style = MaterialTheme.typography.bodyLarge)
        // Signing in only opens the dialog. Retrying stays a separate tap on try again.
        if (needsSignIn) Button({ signingIn = true }, Modifier.testTag("aiSignIn")) { Text(stringResource(R.string.sign_in)) }
        Button(onTryAgain, Modifier.testTag("aiTryAgain")) { Text(stringResource(R.string.ai_try_again)) }
        TextButton(onChangeAnswers) { Text(stringResource(R.string.ai_change_answers)) }
    }
    // Dismissing only hides the dialog. Nothing here retries the request after sign-in.
    if (signingIn) SignInDialog(model = model, onDismiss = { signingIn = false })
}

/**
 * A small primary-colored kicker, a bold title and the summary, which carries a test tag.
 */
@Composable
fun AIResultHeader(kicker: String, title: String, summary: String) {
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(kicker, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(summary, Modifier.testTag("aiSummary"), style = MaterialTheme.typography.bodyLarge)
    }
}

/** What works and what doesn't, on one card; [extra] adds more points below. */
@Composable
fun AIIssues(wins: List<String>, concerns: List<ReviewIssue>, extra: @Composable ColumnScope.() -> Unit = {}) {
    // Wins come first, with a check icon and no detail. Each concern follows with its title in
    // bold over its detail, then whatever extra adds, all 10dp apart.
    GbCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            wins.forEach { AIPoint(it, null, Icons.Default.CheckCircle) }
            concerns.forEach { AIPoint(it.title, it.detail, Icons.Default.Warning) }
            extra()
        }
    }
}

/**
 * The title is bold only when a detail follows. A null fontWeight keeps the style's own weight, so
 * single-line points read as plain text.
 */
@Composable
fun AIPoint(title: String, detail: String?, icon: ImageVector) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = if (detail != null) FontWeight.Bold else null)
            detail?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * The muted line shown in place of a change list when there is nothing to change.
 */
@Composable
fun AINoIssues() {
    Text(
        stringResource(R.string.ai_no_routine_changes),
        Modifier.padding(horizontal = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** [count] change rows on one card, divided. */
@Composable
fun AIChangeList(count: Int, row: @Composable (Int) -> Unit) {
    // Dividers go only between rows. For a count of 3 the order is row 0, divider, row 1, divider,
    // row 2, and a count of 0 leaves an empty card.
    GbCard {
        for (index in 0 until count) {
            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
            row(index)
        }
    }
}

/** One suggested change: tick to keep it, edit to fix it. */
@Composable
fun AIChangeRow(
    model: AppModel,
    change: RoutineChange,
    routine: Routine,
    selected: Boolean,
    edited: Boolean,
    tag: String,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox hands on no new value; the caller flips its own selection in onSelect. The
        // tag makes each change row findable.
        Checkbox(selected, { onSelect() }, Modifier.testTag("aiChange-$tag"))
        Column(Modifier.weight(1f)) {
            // The title is built from the change and the routine, with the model's name function
            // passed in for the change to use.
            Text(change.title(routine, model::name), style = MaterialTheme.typography.bodyLarge)
            change.reason?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            // The label only reflects the edited flag the caller passes; this row keeps no edit
            // state.
            if (edited) Text(stringResource(R.string.ai_edited), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
        IconButton(onEdit, Modifier.testTag("aiEdit-$tag")) {
            Icon(Icons.Default.Edit, stringResource(R.string.ai_edit_change), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * A full-width 52dp button. An optional icon sits before the title with 8dp of space.
 */
@Composable
fun AIPrimaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    Button(onClick, modifier.fillMaxWidth().height(52.dp), enabled = enabled) {
        icon?.let { Icon(it, null, Modifier.padding(end = 8.dp).size(18.dp)) }
        Text(title, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * A full-width outlined button for the lesser action next to a primary one.
 */
@Composable
fun AISecondaryButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick, modifier.fillMaxWidth()) { Text(title) }
}

/**
 * Children stack full width, 8dp apart, inside 16dp side padding and 8dp top and bottom padding on
 * the background color.
 */
@Composable
fun AIBottomBar(content: @Composable ColumnScope.() -> Unit) {
    Surface(color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Small muted text under a result, padded in line with the other result pieces.
 */
@Composable
fun AIFootnote(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A bar offering to undo an AI update; it dismisses itself after ten seconds for each new [key]. */
@Composable
fun AIUndoBar(
    message: String,
    key: Any,
    testTag: String,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onUndo: () -> Unit,
) {
    // Keyed on key, so a new key cancels the running countdown and starts ten fresh seconds.
    // Leaving the composition cancels it without calling onDismiss.
    LaunchedEffect(key) {
        delay(10_000)
        // Tapping undo does not stop this timer. The countdown only ends early when the key
        // changes or the bar leaves the composition.
        onDismiss()
    }
    // The inverse colors set the bar apart from the surface beneath it.
    Surface(modifier.fillMaxWidth().testTag(testTag), shape = Gb.smallShape, color = MaterialTheme.colorScheme.inverseSurface) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.bodyMedium)
            TextButton(onUndo) {
                Text(stringResource(R.string.ai_undo), color = MaterialTheme.colorScheme.inversePrimary, fontWeight = FontWeight.Bold)
            }
        }
    }
}
