package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.MeasurementRecord
import java.time.Instant
import java.time.LocalDate

@Composable
private fun deleteSelectedButton(
    deleteTargets: MutableState<List<String>>,
    selectedDays: MutableState<List<String>>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Shown only in delete mode with at least one day selected. Tapping only copies the selection
    // into deleteTargets and deletes nothing here.
    if (showDeleteConfirm.value && selectedDays.value.isNotEmpty()) {
        Button(
            onClick = { deleteTargets.value = selectedDays.value },
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).height(52.dp).testTag("deleteSelectedRecords"),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError),
        ) { Text(pluralStringResource(R.plurals.delete_x_records, selectedDays.value.size, selectedDays.value.size)) }
    }
}

private fun LazyListScope.addMeasurementItems(
    records: List<MeasurementRecord>,
    kindFilter: MutableState<List<String>>,
    kinds: Set<MeasurementRecord.Kind>,
    now: Instant,
    selectedDays: MutableState<List<String>>,
    showDeleteConfirm: MutableState<Boolean>,
    selectedUnit: MutableState<MeasurementUnits.WeightUnitPreference>,
    model: AppModel,
    deleteTargets: MutableState<List<String>>,
) {
    item {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per kind in enum order, whether or not that kind is in kinds.
            for (kind in MeasurementRecord.Kind.entries) {
                val selected = kind.rawValue in kindFilter.value
                FilterChip(
                    selected = selected,
                    onClick = {
                        // The last selected kind cannot be deselected.
                        kindFilter.value = if (selected) {
                            if (kindFilter.value.size > 1) kindFilter.value - kind.rawValue else kindFilter.value
                        } else kindFilter.value + kind.rawValue
                    },
                    label = { Text(kind.title) },
                    leadingIcon = { Icon(kindIcon(kind), null, Modifier.size(18.dp)) },
                    modifier = Modifier.testTag("measurementFilter-${kind.rawValue}"),
                )
            }
        }
    }
    // Only a filter of exactly COMPOSITION gets the composition-specific empty text. Tape-only or
    // mixed filters get the general one.
    if (records.isEmpty()) item { Text(stringResource(if (kinds == setOf(MeasurementRecord.Kind.COMPOSITION)) R.string.no_body_composition_yet else R.string.no_measurements_yet), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // Keys are record ids, so each id must be unique in the list, or the lazy list throws. They
    // also keep each card's identity when the filter changes the list.
    items(records, key = { it.id }) { record -> MeasurementCard(record, now, selectedDays, showDeleteConfirm, selectedUnit, model, deleteTargets) }
}

/**
 * Deletes every entry id of each given record, not one id per record. It then clears the selection
 * and leaves delete mode, which hides the delete button.
 */
private fun deleteSelectedRecords(model: AppModel, records: List<MeasurementRecord>, selectedDays: MutableState<List<String>>, showDeleteConfirm: MutableState<Boolean>) {
    deleteMeasurements(model, records.flatMap { record -> record.entries.map { it.id } })
    selectedDays.value = emptyList()
    showDeleteConfirm.value = false
}

/**
 * Every kind other than TAPE gets the weight icon.
 */
internal fun kindIcon(kind: MeasurementRecord.Kind): ImageVector =
    if (kind == MeasurementRecord.Kind.TAPE) Icons.Default.Straighten else Icons.Default.MonitorWeight

/**
 * As with the icon, every kind other than TAPE uses the body-composition title.
 */
@Composable
private fun deleteTitle(kind: MeasurementRecord.Kind, date: LocalDate): String =
    stringResource(if (kind == MeasurementRecord.Kind.TAPE) R.string.delete_measurements_of_x else R.string.delete_body_composition_of_x, Dates.medium(date))
