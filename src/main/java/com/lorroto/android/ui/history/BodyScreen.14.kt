package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyRecords
import com.lorroto.core.BodyUnits
import com.lorroto.core.MeasurementRecord
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementRecordDialog(
    model: AppModel,
    initialDay: LocalDate,
    kind: MeasurementRecord.Kind,
    onDismiss: () -> Unit,
) {
    // Nothing renders until the store has loaded, and the saveable state below is only created
    // after that.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val unit = data.settings.weight.unit
    // Kept as an epoch-day Long so it can be saved as a primitive and survive recreation.
    var recordDay by rememberSaveable { mutableLongStateOf(initialDay.toEpochDay()) }
    val day = LocalDate.ofEpochDay(recordDay)
    var editing by rememberSaveable { mutableStateOf(false) }
    // Holds the day picked in the date field while editing. save() moves the record to this day.
    var originalDay by rememberSaveable { mutableLongStateOf(recordDay) }
    val recordValues = rememberSaveable(saver = siteValuesSaver) { mutableStateMapOf<MeasurementSite, Double?>() }
    val originalValues = rememberSaveable(saver = siteValuesSaver) { mutableStateMapOf<MeasurementSite, Double?>() }
    val removedSites = rememberSaveable(saver = siteListSaver) { mutableStateListOf<MeasurementSite>() }
    var discardDraft by rememberSaveable { mutableStateOf(false) }
    var showDeleteConfirmation by rememberSaveable { mutableStateOf(false) }

    // The single record the dialog was opened on. Derived from the store so it can disappear.
    val entries = BodyRecords.entries(data.measurements, day, kind, zone())
    val targetDay = LocalDate.ofEpochDay(originalDay)
    // Outside edit mode no target day has been chosen, so no records can be overwritten.
    val replaced = if (editing) {
        BodyRecords.replaced(data.measurements, day, targetDay, recordValues.keys, zone())
    } else {
        emptyList()
    }
    // Every entered value must lie between 0 and 1000, and no removed site may still hold a value.
    val recordSites = recordValues.keys
    // An empty map or a cleared (null) field blocks saving. For example, 0 and 1000 fail and 999.9
    // passes.
    val valid = recordValues.isNotEmpty() &&
        recordValues.values.all { it != null && it > 0 && it < 1_000.0 } &&
        removedSites.none { it in recordSites }

    // Close when the record no longer exists and no edit is in progress.
    LaunchedEffect(entries.isEmpty(), editing) {
        if (entries.isEmpty() && !editing) onDismiss()
    }

    // Copies the record's values into the edit state, rounded for display.
    fun startEditing() {
        // Clearing first drops any draft left from an earlier edit that was backed out of.
        recordValues.clear()
        originalValues.clear()
        removedSites.clear()
        for (measurement in entries) {
            // Both maps get the same rounded value, so an untouched field compares equal and is
            // not reported as changed.
            val value = BodyUnits.round1(BodyUnits.display(measurement.value, measurement.site, unit))
            recordValues[measurement.site] = value
            originalValues[measurement.site] = value
        }
        // The date field starts on the day the record is currently on.
        originalDay = recordDay
        editing = true
    }

    // Writes the edited values back; only sites whose value changed are passed as edited.
    fun save() {
        // Null fields are dropped, and values are converted back to stored units.
        val stored = recordValues.mapNotNull { (site, value) ->
            value?.let { site to BodyUnits.stored(BodyUnits.round1(it), site, unit) }
        }.toMap()
        // A site missing from originalValues compares against null, so it always counts as edited.
        val sites = recordValues.keys.filter { recordValues[it] != originalValues[it] }.toSet()
        val updated = BodyRecords.edit(entries, data.measurements, day, targetDay, stored, sites, zone())
        updateMeasurements(model, updated)
        // Points the dialog at the new day so entries finds the moved record and the effect above
        // does not dismiss.
        recordDay = originalDay
        editing = false
    }

    // Back while editing only leaves edit mode. The draft stays in the maps until startEditing
    // clears it.
    FullScreenDialog(
        onClose = {
            if (editing) {
                editing = false
            } else {
                onDismiss()
            }
        },
    ) {
        TopAppBar(
            title = { Text(recordTitle(kind, day)) },
            actions = {
                if (!editing) {
                    IconButton(onClick = { startEditing() }) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.history_edit_action))
                    }
                    IconButton(onClick = { showDeleteConfirmation = true }) {
                        Icon(Icons.Default.Delete, tint = MaterialTheme.colorScheme.error, contentDescription = stringResource(R.string.history_delete_action))
                    }
                }
            },
        )
        LazyColumn(contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp)) {
            // The date is editable only in edit mode and always shows the chosen target day.
            item { FormCard { DateFieldRow(stringResource(R.string.history_date_label), targetDay, editing) { originalDay = it.toEpochDay() } } }
            if (editing) {
                item {
                    Text(
                        stringResource(R.string.history_replace_warning),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
            // Keys include both days, so these rows get fresh identities when the target day
            // changes.
            items(
                replaced,
                key = {
                    replacedRecordKey(it, day, targetDay)
                },
                contentType = { "record" },
            ) {
                val value = it.value
                ReadOnlyValueRow(
                    BodyUnits.formattedValue(BodyUnits.display(value, it.site, unit), value, it.site, unit),
                    it.site.label(),
                )
            }
            if (editing) {
                recordDialogEditableRows(recordValues, unit, removedSites)
            } else {
                recordDialogReadOnlyRows(entries, unit)
            }
            item {
                Spacer(Modifier.height(8.dp))
                // Done needs valid input and a real change, either a value (maps compared by
                // content) or the day.
                FullWidthFilledButton(
                    if (editing) R.string.action_done else R.string.history_edit_action,
                    enabled = if (editing) valid && (recordValues != originalValues || targetDay != day) else true,
                    onClick = {
                        if (editing) {
                            save()
                        } else {
                            startEditing()
                        }
                    },
                )
            }
        }

        if (showDeleteConfirmation) {
            // Confirming removes exactly this record's entries from the store and closes the
            // dialog.
            ConfirmDialog(
                title = stringResource(R.string.history_delete_record_message),
                action = stringResource(R.string.history_delete_action),
                destructive = true,
                onDismiss = { showDeleteConfirmation = false },
                onConfirm = {
                    showDeleteConfirmation = false
                    updateMeasurements(model, data.measurements.filter { it !in entries })
                    onDismiss()
                },
            )
        }
    }
}

/**
 * Sites are saved by enum name so the map fits in saved state. Restoring an unknown name throws
 * from valueOf.
 */
private val siteValuesSaver = Saver<SnapshotStateMap<MeasurementSite, Double?>, HashMap<String, Double?>>(
    save = { map: SnapshotStateMap<MeasurementSite, Double?> -> HashMap(map.mapKeys { it.key.name }) },
    restore = { hashMap: HashMap<String, Double?> ->
        SnapshotStateMap<MeasurementSite, Double?>().apply {
            putAll(hashMap.mapKeys { MeasurementSite.valueOf(it.key) })
        }
    },
)

private val siteListSaver = Saver<SnapshotStateList<MeasurementSite>, ArrayList<String>>(
    save = { ArrayList(it.map { site -> site.name }) },
    restore = { SnapshotStateList<MeasurementSite>().apply { addAll(it.map(MeasurementSite::valueOf)) } },
)

/**
 * Combines the four hashes with the usual 31 multiplier. Callers pass the record's current day,
 * then the target day.
 */
private fun replacedRecordKey(record: BodyMeasurement, originalDay: LocalDate, day: LocalDate): Any {
    var key = record.value.hashCode()
    key = 31 * key + record.site.hashCode()
    key = 31 * key + originalDay.hashCode()
    return 31 * key + day.hashCode()
}
