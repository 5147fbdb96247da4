/*
 * Builds parts of a body-measurement record card: a date row in a card, an optional note counting
 * existing values, and a trailing Save or Edit button. The shared showSaveOverride state picks the
 * mode through isRecordSaveShown in both the action button and the date row, so both read the same
 * flag on each recomposition. Click handlers come from measurementSaveAction and
 * measurementEditAction and are cached with remember, so they are rebuilt only when one of their
 * keys changes.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.LocalDate

/**
 * Shows exactly one TextButton, Save in save mode and Edit otherwise; the RowScope receiver is
 * required by the signature but no row modifier is used here.
 */
@Composable
private fun RowScope.MeasurementRecordActions(
    values: SnapshotStateMap<Long, Float>,
    unit: WeightUnit,
    descriptions: SnapshotStateMap<Long, String?>,
    model: AppModel,
    defs: List<BodyMeasurement>,
    data: StoredData,
    date: LocalDate,
    initialDate: LocalDate,
    requestFocusOnId: MutableLongState,
    focusedId: MutableLongState,
    showSaveOverride: MutableState<Boolean>,
    canSave: Boolean,
    messages: SnapshotStateList<BodyMeasurement>,
) {
    if (isRecordSaveShown(showSaveOverride)) {
        // The keys cover every argument given to measurementSaveAction, so a new date, unit or
        // data value yields a fresh handler instead of one holding old values; canSave is left out
        // because it only feeds enabled.
        val onSave = remember(values, unit, descriptions, model, defs, data, date, initialDate, requestFocusOnId, focusedId, showSaveOverride) {
            measurementSaveAction(values, model, defs, data, date, initialDate, unit, descriptions, focusedId, requestFocusOnId, showSaveOverride)
        }
        // canSave only disables the button; the cached handler is unchanged by it.
        TextButton(
            onClick = onSave,
            modifier = Modifier.testTag("recordSave"),
            enabled = canSave,
        ) { MeasurementRecordSaveLabel() }
    } else {
        // Keyed on exactly the arguments measurementEditAction receives; model, data and the dates
        // are absent because this handler is not given them.
        val onEdit = remember(values, descriptions, messages, defs, unit, focusedId, requestFocusOnId, showSaveOverride) {
            measurementEditAction(values, descriptions, messages, defs, unit, requestFocusOnId, focusedId, showSaveOverride)
        }
        TextButton(
            onClick = onEdit,
            modifier = Modifier.testTag("recordEdit"),
        ) { MeasurementRecordEditLabel() }
    }
}

/**
 * initialDate must be non-null whenever definitions has at least one entry, because the count note
 * forces it with !!; date is only passed on to the date row.
 */
@Composable
private fun LazyItemScope.MeasurementRecordItem(
    definitions: List<BodyMeasurement>,
    editing: MutableState<Boolean>,
    date: LocalDate?,
    showSaveOverride: MutableState<Boolean>,
    initialDate: LocalDate?,
) {
/**
 * Date row, followed by a note on how many values [initialDate] already has when
 * [definitions] is not empty.
 */
    Surface(shape = Gb.cardShape, color = Gb.card()) {
            MeasurementRecordDateRow(editing, date, showSaveOverride, initialDate)
    }
    // True exactly when the list is non-empty; with three definitions, 3 both picks the plural
    // form and fills the count argument.
    if (definitions.firstOrNull() != null) {
        Text(
            text = pluralStringResource(R.plurals.x_already_has_x_values, definitions.size, Dates.medium(initialDate!!), definitions.size),
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * In save mode the chip shows initialDate, otherwise plain text shows date, so each branch needs
 * its own date to be non-null.
 */
@Composable
private fun MeasurementRecordDateRow(editing: MutableState<Boolean>, date: LocalDate?, showSaveOverride: MutableState<Boolean>, initialDate: LocalDate?) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the leftover width, pushing the chip or date text to the
        // row's end.
        Text(stringResource(R.string.date), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (isRecordSaveShown(showSaveOverride)) {
            // Keyed only on editing, the one value the lambda captures; the chip acts on editing
            // rather than on showSaveOverride.
            val onToggle = remember(editing) {
                { setRecordSaveShown(editing, true) }
            }
            AssistChip(
                onClick = onToggle,
                label = { Text(Dates.medium(initialDate!!)) },
                modifier = Modifier.testTag("recordDate"),
            )
        } else {
            // Uses the long format, while the save-mode chip uses the medium format.
            Text(Dates.long(date!!), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
