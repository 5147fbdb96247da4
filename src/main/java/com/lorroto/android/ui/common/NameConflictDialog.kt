/*
 * Shows a modal dialog for a routine name that is already taken, with three choices: replace the
 * existing routine, save under a new name, or cancel. The typed name is held in local Compose
 * state, and the caller's callbacks decide what each choice actually does.
 */
package com.lorroto.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.lorroto.android.R

/**
 * Dialog shown when a routine name already exists. The user can replace the
 * existing item, save under a new name (prefilled with the suggested name),
 * or cancel.
 */
@Composable
fun RoutineNameConflictDialog(
    name: String,
    suggestedName: String,
    onCancel: () -> Unit,
    onReplace: () -> Unit,
    onSaveAs: (newName: String) -> Unit
) {
    // Keyed on name and suggestedName, so the field resets to suggestedName whenever either one
    // changes, dropping any edits; otherwise the text survives recomposition.
    var newName by remember(name, suggestedName) { mutableStateOf(suggestedName) }
    // onDismissRequest is onCancel, so tapping outside the dialog or pressing back acts like the
    // Cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Uses the theme's error color, and calls onReplace without the typed name, so
                // anything entered in the field is ignored.
                TextButton(onClick = onReplace,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text(stringResource(R.string.replace_existing)) }
                // Only leading and trailing whitespace is trimmed, e.g. "  Leg Day 2 " becomes
                // "Leg Day 2". The button is always clickable, so a blank field reaches onSaveAs
                // as an empty string.
                TextButton(onClick = { onSaveAs(newName.trim()) }) { Text(stringResource(R.string.save_as_this_name)) }
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.name_exists, name.trim())) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.name_exists_detail))
                // The "conflictName" tag lets UI tests find this field. ImeAction.Done only sets
                // the keyboard key; with no keyboardActions, pressing it does not save.
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth().testTag("conflictName"),
                    label = { Text(stringResource(R.string.new_name)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Done
                    )
                )
            }
        }
    )
}
