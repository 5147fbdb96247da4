/*
 * Builds the Pro settings page from two flows on AppModel: the stored pass and whether Pro is
 * active. A status row always comes first. Below it, an active user gets a button to remove the
 * pass, and anyone else gets a tester code field. Each ProPassCheck result from model.pro.activate
 * becomes either a success snackbar or an inline error string that CodeEntry shows under the
 * field. Removal goes through a confirmation dialog whose visibility is saveable state.
 * proRowDetail turns the same two flows into one summary line for a settings row elsewhere.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.core.ProPass
import com.lorroto.core.ProPassCheck
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * Ten characters, each a lowercase letter or a digit from 2 to 9. Regex.matches needs the whole
 * string to fit, so "abcdefgh23" matches while a nine-character string or one containing "1" does
 * not. It is used only after a rejected code, to pick the message shown when the input has the
 * shape of a pass ID.
 */
private val PASS_ID = Regex("[a-z2-9]{10}")

/**
 * The when is an expression over the enum with no else, so every new ProFeature entry needs a
 * branch here or the build fails.
 */
internal fun ProFeature.icon(): ImageVector = when (this) {
    ProFeature.ROUTINES -> Icons.AutoMirrored.Outlined.ViewList
    ProFeature.CUSTOM_EXERCISES -> Icons.Outlined.FitnessCenter
    ProFeature.HISTORY -> Icons.Outlined.History
    ProFeature.STATS -> Icons.AutoMirrored.Outlined.ShowChart
    ProFeature.APPEARANCE -> Icons.Outlined.Palette
    ProFeature.AI_COACH -> Icons.Outlined.AutoAwesome
}

/** Formats [instant] as a medium-length localized date in the system time zone. */
internal fun proDate(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
        .format(instant)

@Composable
fun ProScreen(model: AppModel, nav: Navigator) {
    // Pass and isPro are collected separately because a pass can still be stored while Pro is off.
    // ProStatus shows that case as an ended pass.
    val pass by model.pro.pass.collectAsState()
    val isPro by model.isPro.collectAsState()
    // Android resources are read directly because the activate and onClick lambdas are not
    // composable and cannot call stringResource. The group footers and titles also take plain
    // Strings.
    val resources = LocalResources.current
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Saveable, so an open removal dialog is still open after a configuration change such as
    // rotation.
    var confirmingRemove by rememberSaveable { mutableStateOf(false) }

    SettingsPage(
        title = stringResource(R.string.lorroto_pro),
        navigator = nav,
        snackbar = snackbarHost,
    ) {
        group(key = "status") {
            ProStatus(pass = pass, isPro = isPro)
        }

        // Exactly one of these two groups is drawn, the remove button when Pro is on and the code
        // entry otherwise.
        if (isPro) {
            group(key = "remove", footer = resources.getString(R.string.pro_pass_remove_footer)) {
                TextButton(
                    onClick = { confirmingRemove = true },
                    modifier = Modifier.padding(horizontal = 8.dp).testTag("removeProPass"),
                ) { Text(stringResource(R.string.remove_pro_pass)) }
            }
        } else {
            group(
                key = "code",
                title = resources.getString(R.string.tester_code),
                footer = resources.getString(R.string.tester_code_footer),
            ) {
                // The lambda must return null on success and a message on failure, because
                // CodeEntry clears the field only when it gets null.
                CodeEntry(
                    activate = { entered ->
                        when (val check = model.pro.activate(entered)) {
                            is ProPassCheck.Valid -> {
                                // showSnackbar suspends, so it runs in a coroutine. Null is
                                // returned at once, so the field is cleared without waiting for
                                // the snackbar to finish.
                                scope.launch {
                                    snackbarHost.showSnackbar(
                                        resources.getString(R.string.pro_on_until_x, proDate(check.pass.expiresAt)),
                                    )
                                }
                                null
                            }
                            is ProPassCheck.Expired ->
                                resources.getString(R.string.tester_code_expired_x, proDate(check.pass.expiresAt))
                            // A rejected code that, once trimmed, looks like a ten-character pass
                            // ID gets its own message. Any other rejected input gets the generic
                            // invalid message.
                            ProPassCheck.Invalid ->
                                resources.getString(
                                    if (PASS_ID.matches(entered.trim())) R.string.tester_code_is_id
                                    else R.string.tester_code_invalid,
                                )
                        }
                    },
                )
            }
        }

        // This list is shown whatever the pass status, one row per ProFeature entry in declaration
        // order.
        group(key = "features", title = resources.getString(R.string.whats_included)) {
            ProFeature.entries.forEach { feature ->
                ListItem(
                    headlineContent = { Text(stringResource(feature.title)) },
                    leadingContent = {
                        Icon(
                            feature.icon(),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    colors = rowColors,
                )
            }
        }
    }

    // The dialog is composed outside SettingsPage. Cancel and a dismiss request only close it;
    // confirm closes it and then calls model.pro.remove().
    if (confirmingRemove) {
        AlertDialog(
            onDismissRequest = { confirmingRemove = false },
            dismissButton = {
                TextButton(onClick = { confirmingRemove = false }) { Text(stringResource(R.string.cancel)) }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingRemove = false
                        model.pro.remove()
                    },
                    modifier = Modifier.testTag("confirmRemoveProPass"),
                ) { Text(stringResource(R.string.remove_pro_pass)) }
            },
            title = { Text(stringResource(R.string.remove_pro_pass_question)) },
            text = { Text(stringResource(R.string.remove_pro_pass_message)) },
        )
    }
}

@Composable
private fun ProStatus(pass: ProPass?, isPro: Boolean) {
    // The branches are checked in order. Active with a pass shows "on", adding the pass name when
    // it is not blank. A stored pass without Pro shows the end date. Everything else, including
    // isPro true with a null pass, falls to the not-for-sale text.
    val (headline, detail) = when {
        isPro && pass != null -> stringResource(R.string.pro_is_on) to
            if (pass.name.isNotBlank()) stringResource(R.string.tester_pass_for_x_until_x, pass.name, proDate(pass.expiresAt))
            else stringResource(R.string.tester_pass_until_x, proDate(pass.expiresAt))
        pass != null -> stringResource(R.string.tester_pass_ended) to
            stringResource(R.string.tester_pass_ended_on_x, proDate(pass.expiresAt))
        else -> stringResource(R.string.pro_not_for_sale_android) to stringResource(R.string.pro_testers_detail)
    }
    // The badge icon uses the primary color only while Pro is active and the muted variant color
    // otherwise.
    ListItem(
        headlineContent = { Text(headline, style = MaterialTheme.typography.titleMedium) },
        supportingContent = { Text(detail) },
        leadingContent = {
            Icon(
                Icons.Outlined.WorkspacePremium,
                contentDescription = null,
                tint = if (isPro) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        colors = rowColors,
        modifier = Modifier.testTag("proStatus"),
    )
}

/** Tester code field with paste and activate buttons; [activate] returns an error message, or null when the code worked. */
@Composable
private fun CodeEntry(activate: (String) -> String?) {
    // Code and error are both saveable, so typed text and a shown error survive recreation.
    var code by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    // The code is passed to activate exactly as typed. On a failure the text stays in the field so
    // it can be corrected, and the returned message becomes the error.
    fun submit() {
        error = activate(code)
        if (error == null) code = ""
    }

    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every edit clears the error, so a stale message never sits under changed text. The Done
        // key submits only non-blank input, which matches the Activate button's enabled rule.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it; error = null },
            modifier = Modifier.fillMaxWidth().testTag("testerCode"),
            maxLines = 3,
            isError = error != null,
            label = { Text(stringResource(R.string.tester_code)) },
            placeholder = { Text(stringResource(R.string.tester_code_placeholder), fontFamily = FontFamily.Monospace) },
            supportingText = error?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (code.isNotBlank()) submit() }),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Reading the clipboard is a suspend call, hence the coroutine. Only the
                        // first clip item is read, and an empty or missing clip leaves the field
                        // unchanged.
                        val clip = clipboard.getClipEntry()?.clipData?.takeIf { it.itemCount > 0 }
                        val text = clip?.getItemAt(0)?.text?.toString()
                        if (!text.isNullOrBlank()) {
                            // Pasted text is trimmed and submitted at once, so pasting both fills
                            // the field and activates in one tap.
                            code = text.trim()
                            submit()
                        }
                    }
                },
                modifier = Modifier.testTag("pasteTesterCode"),
            ) { Text(stringResource(R.string.paste)) }
            // Disabled while the field is blank, which also keeps blank input from reaching
            // activate through this button.
            Button(
                onClick = ::submit,
                enabled = code.isNotBlank(),
                modifier = Modifier.testTag("activateTesterCode"),
            ) { Text(stringResource(R.string.activate)) }
        }
    }
}

/**
 * Shows the expiry date only when Pro is active and a pass exists, for example the text for
 * "until" plus the formatted expiresAt. Any other state gives the generic row detail. Unlike
 * ProStatus, this line never includes the pass name.
 */
@Composable
fun proRowDetail(model: AppModel): String {
    val pass by model.pro.pass.collectAsState()
    val isPro by model.isPro.collectAsState()
    return pass?.takeIf { isPro }
        ?.let { stringResource(R.string.tester_pass_until_x, proDate(it.expiresAt)) }
        ?: stringResource(R.string.pro_row_detail)
}
