/*
 * Shows a list of body measurement records in a Scaffold and handles selecting, deleting and
 * opening them. MeasurementDaysDialog holds all the UI state (selection mode, selected ids, a
 * pending delete and an open record) and passes it down to BodyMeasurementsList, which reports
 * taps back through the onToggleSelect and onOpen callbacks. Deleting takes two steps: the bottom
 * bar stores the selection as pendingDelete, and only confirming the dialog calls the model's
 * deleteMeasurementRecord for each matching record. Opening a record shows MeasurementRecordDialog
 * for that record's day and kind.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.MeasurementRecord

// Lists the measurement days with a selection mode for deleting several records at once
// and opens a single record in its own dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MeasurementDaysDialog(
    model: AppModel,
    records: List<MeasurementRecord>,
    onDismiss: () -> Unit,
) {
    // These four values live only in composition; closing the dialog discards them.
    var selectionMode by remember { mutableStateOf(false) }
    // Kept as a list so toggling can add and remove ids; it is converted to a set when passed to
    // the list.
    var selectedIds by remember { mutableStateOf(emptyList<String>()) }
    // Holds the ids at the moment Delete is pressed, so the confirmation works on that set even if
    // the selection changes later.
    var pendingDelete by remember { mutableStateOf<List<String>?>(null) }
    var openRecordId by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (selectionMode && selectedIds.isNotEmpty()) {
                            // The count appears only when something is selected; an empty
                            // selection falls back to the plain date title.
                            stringResource(R.string.x_selected, selectedIds.size)
                        } else {
                            stringResource(R.string.by_date)
                        },
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.cancel))
                    }
                },
                actions = {
                    TextButton(
                        onClick = { selectionMode = !selectionMode; selectedIds = emptyList() },
                        enabled = records.isNotEmpty() || selectionMode,
                    ) {
                        // Toggling the mode always clears the selection. The button stays enabled
                        // while in selection mode even when records is empty, so the user can
                        // still leave that mode.
                        Text(stringResource(if (selectionMode) R.string.done else R.string.select))
                    }
                },
            )
        },
        bottomBar = {
            if (selectionMode) {
                DeleteBottomBar(
                    selectionCount = selectedIds.size,
                    onDelete = { pendingDelete = selectedIds },
                )
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 24.dp),
        ) {
            // All records are placed in one lazy item, so every card is composed together rather
            // than lazily per record.
            item {
                BodyMeasurementsList(
                    records = records,
                    readOnly = false,
                    selectionMode = selectionMode,
                    selectedIds = selectedIds.toSet(),
                    onToggleSelect = { id ->
                        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                    },
                    onOpen = { openRecordId = it },
                )
            }
        }
    }

    // Only ids that still match a record are deleted. For example, two records with 3 and 2
    // entries give a message counting 5 values.
    pendingDelete?.let { ids ->
        val toDelete = records.filter { it.id in ids }
        // The title names the record's kind and day only when exactly one record matches;
        // otherwise it uses the plural form with the number of pending ids.
        val single = toDelete.singleOrNull()
        ConfirmDialog(
            title = single?.let { deleteTitle(it.kind, it.day) }
                ?: pluralStringResource(R.plurals.delete_x_records_question, ids.size, ids.size),
            message = pluralStringResource(
                R.plurals.delete_x_values,
                toDelete.sumOf { it.entries.size },
                toDelete.sumOf { it.entries.size },
            ),
            onConfirm = {
                toDelete.forEach { model.deleteMeasurementRecord(it.id) }
                selectionMode = false
                selectedIds = emptyList()
            },
            onDismiss = { pendingDelete = null },
            warning = stringResource(R.string.cant_be_undone),
        )
    }

    // The record is looked up again on each recomposition, so nothing is shown if it no longer
    // exists in records.
    openRecordId?.let { id ->
        records.find { it.id == id }?.let { record ->
            MeasurementRecordDialog(
                model = model,
                date = record.day,
                kind = record.kind,
                onDismiss = { openRecordId = null },
            )
        }
    }
}

/**
 * When readOnly is set, clicks only open records. A long click toggles selection whenever readOnly
 * is false, even outside selection mode.
 */
@Composable
private fun BodyMeasurementsList(
    records: List<MeasurementRecord>,
    readOnly: Boolean,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    onToggleSelect: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    records.forEachIndexed { index, record ->
        val selected = record.id in selectedIds
        MeasurementCard(
            record = record,
            showChevron = !selectionMode,
            selectionMode = selectionMode,
            selected = selected,
            modifier = Modifier.combinedClickable(
                onClick = {
                    if (selectionMode && !readOnly) onToggleSelect(record.id) else onOpen(record.id)
                },
                onLongClick = { if (!readOnly) onToggleSelect(record.id) },
            ),
        )
        // A divider is drawn only between cards, so three records get two dividers.
        if (index < records.lastIndex) DetailDivider()
    }
}
