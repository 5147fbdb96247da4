/*
 * Lets the user pick categories of cleanup items, see how many entries each would remove, and
 * delete the picked ones after confirming. The current data is collected from the model, and each
 * item's count is read from it. Selection, dialog visibility and the completion message live in
 * saveable state, so they survive recreation. The Delete button only opens a dialog; the dialog's
 * confirm button hands `model.update` a block that clears the selection and records the message,
 * plus a transform that runs `Cleanup.apply` with the selected items.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.Cleanup
import com.lorroto.core.CleanupItem

@Composable
fun CleanupPage(model: AppModel, nav: Navigator) {
    // Nothing is drawn while the model has no data yet.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // The selection is kept as a list of enum names rather than enum values.
    var selectedNames by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Rebuilt on every recomposition, so any name that matches no `CleanupItem` entry is dropped.
    val selected = CleanupItem.entries.filter { it.name in selectedNames }.toSet()
    var confirming by rememberSaveable { mutableStateOf(false) }
    // Stays null, with no status group shown, until a confirmed deletion sets it.
    var done: String? by rememberSaveable { mutableStateOf<String?>(null) }
    // Used for strings needed outside composable scope, such as the footer argument and inside
    // click handlers, where `stringResource` cannot be called.
    val ctx = LocalResources.current

    SettingsPage(stringResource(R.string.clean_up), nav) {
        group(footer = ctx.getString(R.string.cleanup_footer), key = "items") {
            // Counts are recomputed from the latest data on each recomposition, so an item that
            // drops to zero becomes dimmed and disabled.
            CleanupItem.entries.forEach { item ->
                val count = item.count(data)
                // The row's `toggleable` modifier owns the click, which is why the checkbox's
                // `onCheckedChange` is null.
                val checked = item in selected
                ListItem(
                    headlineContent = { Text(item.title) },
                    // Items with nothing to delete are dimmed and cannot be toggled
                    modifier = Modifier
                        .testTag("cleanup-${item.name}")
                        .alpha(if (count == 0) 0.5f else 1f)
                        .toggleable(value = checked, enabled = count > 0, role = Role.Checkbox, onValueChange = { on ->
                            selectedNames = if (on) selectedNames + item.name else selectedNames - item.name
                        }),
                    supportingContent = { Text(item.detail) },
                    leadingContent = { Checkbox(checked = checked, onCheckedChange = null, enabled = count > 0) },
                    trailingContent = {
                        Text(
                            count.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = Gb.number(MaterialTheme.typography.bodyLarge),
                        )
                    },
                    colors = rowColors,
                )
            }
        }
        // Once set, the message stays visible because nothing on this screen clears it; a later
        // deletion replaces it.
        done?.let { group(key = "done") { StatusLine(it, Icons.Default.CheckCircle, MaterialTheme.colorScheme.primary) } }
        item(key = "delete") {
            // Disabled until at least one item is selected; pressing it only raises the
            // confirmation dialog.
            Button(
                onClick = { confirming = true },
                enabled = selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("cleanupDelete"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Text(stringResource(R.string.delete))
            }
        }
    }

    // Because `confirming` is saveable, an open dialog reappears after recreation.
    if (confirming) {
        // The summary is computed once, from the same selection and data, for both the dialog
        // title and the later "deleted" message, so the two texts match.
        val summary = Cleanup.summary(selected, data)
        // Confirming closes the dialog first, then passes `selected` as captured in this
        // composition to `Cleanup.apply`.
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.delete_x, summary)) },
            text = { Text(stringResource(R.string.this_cannot_be_undone)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    model.update({ selectedNames = emptyList(); done = ctx.getString(R.string.deleted_x, summary) }) { Cleanup.apply(it, selected) }
                }, modifier = Modifier.testTag("cleanupConfirm"), colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
