package com.lorroto.android.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorroto.android.AppModel
import com.lorroto.core.BodyRecords
import com.lorroto.core.MeasurementRecord

@Composable
private fun MeasurementDaysDialog(model: AppModel, onDismiss: () -> Unit) {
    // Until data has loaded, nothing is shown; the early return skips the whole dialog while the
    // flow holds null.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // All measurement kinds start out selected.
    val selected = rememberSaveable { mutableStateOf(MeasurementRecord.Kind.entries.map { it.rawValue }) }
    // Saveable state keeps the confirmation step and pending entries across configuration changes.
    val confirming = rememberSaveable { mutableStateOf(false) }
    val pending = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val selectedText = rememberSaveable { mutableStateOf<List<String>?>(null) }
    val pendingKind = rememberSaveable { mutableStateOf<String?>(null) }
    // The selection is kept as raw strings so rememberSaveable can store it, then mapped back to
    // kinds here; a string matching no kind is dropped.
    val included = MeasurementRecord.Kind.entries.filter { it.rawValue in selected.value }.toSet()
    val list = BodyRecords.records(data.measurements, included, zone())
    val now = model.now()

    // Whenever the selection changes, any pending entries no longer apply, so clear them.
    LaunchedEffect(selected.value) { pending.value = emptyList() }

    FullScreenDialog(onDismiss = {
        // A back press while confirming backs out of the confirmation rather than closing
        // the whole dialog.
        if (confirming.value) {
            confirming.value = false
            // Pending entries are cleared as well, so the next confirmation starts empty.
            pending.value = emptyList()
        } else {
            onDismiss()
        }
    }) {
        measurementDaysContent(
            confirming,
            pending,
            onDismiss,
            list,
            selectedText,
            selected,
            included,
            now,
            model,
            pendingKind,
        )
    }
}
