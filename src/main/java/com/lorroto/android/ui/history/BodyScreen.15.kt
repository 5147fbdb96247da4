/*
 * Renders the measurement record dialog body as a Scaffold with a top bar and a LazyColumn. The
 * top bar's Save either stores newly added sites or applies edits to the day's existing records.
 * The list shows the history card, one input row per added site, and then either the add chips or
 * a delete button. All dialog state is owned by the caller and passed in as snapshot collections
 * and MutableStates, so writes here trigger recomposition both here and there. The date picker
 * only sets pickedDay; the edit Save later reads pickedDay to decide whether values move to
 * another day.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.core.MeasurementRecord
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant
import java.time.LocalDate

// Content of the measurement record dialog: top bar, the day's values, the chips to add
// more sites, the date picker and the delete confirmation.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun measurementRecordDialogBody(
    date: LocalDate,
    addedSites: SnapshotStateMap<MeasurementSite, String?>,
    draftSites: SnapshotStateMap<MeasurementSite, String?>,
    newSites: SnapshotStateList<MeasurementSite>,
    unit: WeightUnit,
    data: StoredData,
    model: AppModel,
    records: List<MeasurementRecord>,
    selectedRecords: List<MeasurementRecord>,
    deleteDate: LocalDate?,
    hasEdits: Boolean,
    kind: MeasurementRecord.Kind,
    onBack: () -> Unit,
    showAddSectionState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    showDeleteDialogState: MutableState<Boolean>,
    pickedDayState: MutableLongState,
) {
    // These are property delegates over the caller's states, so each assignment below writes
    // straight back into caller-owned state.
    var showAddSection by showAddSectionState
    var showDatePicker by showDatePickerState
    var showDeleteDialog by showDeleteDialogState
    var pickedDay by pickedDayState

    // In add mode the navigation icon is a close button that only leaves add mode and keeps
    // addedSites. Otherwise it is a back button that calls onBack.
    Scaffold(topBar = {
        TopAppBar(title = { Text(kind.title) }, navigationIcon = {
            if (showAddSection) IconButton(
                onClick = { showAddSection = false },
            ) { Icon(Icons.Default.Close, null) }
            else IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        }, actions = {
            if (showAddSection) {
                // In add mode, Save is offered once at least one site has been added. Each added
                // site is saved, with a null value sent as an empty string. Afterwards both
                // collections are cleared and add mode closes.
                if (addedSites.isNotEmpty()) TextButton(
                    modifier = Modifier.testTag("recordSave"),
                    onClick = {
                        val gymName = model.currentGym?.name
                        for ((site, value) in addedSites) {
                            // The current gym's name is recorded as the source only for sites
                            // added through the chips in this session, which are the sites in
                            // newSites.
                            val source = if (site in newSites) gymName else null
                            model.addMeasurement(date, site, value ?: "", source)
                        }
                        addedSites.clear()
                        newSites.clear()
                        showAddSection = false
                    },
                ) { Text(stringResource(R.string.save)) }
            } else if (hasEdits) TextButton(
                modifier = Modifier.testTag("recordSave"),
                enabled = hasEdits || pickedDay != date.toEpochDay(),
                onClick = {
                    // The values save to the picked day.
                    val target = LocalDate.ofEpochDay(pickedDay)
                    val gymName = model.currentGym?.name
                    val restamp = mutableListOf<MeasurementSite>()
                    for ((site, value) in draftSites) {
                        // Finds the site's first stored record on the dialog's own date; null
                        // means the site was drafted but never stored for that day.
                        val original = data.measurements.firstOrNull {
                            it.site == site && it.date == date
                        }
                        // The trimmed text is used only for emptiness checks; the untrimmed draft
                        // is what gets passed to the model.
                        val trimmed = value?.trim().orEmpty()
                        // Order matters: the null check comes first so later branches can use
                        // original, and the move branch comes before the blank check, so a site
                        // cleared in the draft is removed from the old day and not re-added.
                        when {
                            // Newly added: save it.
                            original == null -> if (trimmed.isNotEmpty())
                                // A site with no stored record is added on the target day with the
                                // gym name as source. A blank draft for such a site is ignored.
                                model.addMeasurement(target, site, value ?: "", gymName)
                            // Date changed: move — delete here, value saved below.
                            target != date -> {
                                // On a move, the old record is removed whatever the draft holds,
                                // and the site is queued so the second loop can re-add it on the
                                // target day.
                                model.removeMeasurement(original.id)
                                restamp.add(site)
                            }
                            // Same date: a plain edit.
                            trimmed.isEmpty() -> model.removeMeasurement(original.id)
                            // No write happens when the parsed draft equals the stored value; for
                            // example, a draft of "70" parses to 70.0 and matches a stored 70.0. A
                            // draft that does not parse gives null and falls through to replace.
                            value?.toDoubleOrNull() == original.value -> Unit
                            else -> model.replaceMeasurement(original.id, target, site, value ?: "")
                        }
                    }
                    for (site in restamp) {
                        // Looks up the old day's record in data again and re-adds the drafted
                        // value on the target day. Sites with no record for the old day, or whose
                        // draft is blank, are skipped.
                        val original = data.measurements.firstOrNull {
                            it.site == site && it.date == date
                        } ?: continue
                        // A null draft becomes empty here and is then skipped as blank.
                        val typed = draftSites[site].orEmpty()
                        if (typed.isBlank()) continue
                        // Moved values are added on the target day with the current gym's name as
                        // source.
                        model.addMeasurement(target, site, typed, gymName)
                        // The draft shows the value that was saved.
                        draftSites[site] = typed
                    }
                    if (target != date) {
                        // Show the day the values moved to.
                        model.advanceToDate(target)
                    }
                },
            ) { Text(stringResource(R.string.save)) }
        })
    }) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).imePadding().fillMaxSize(),
            contentPadding = PaddingValues(Gb.screenPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tapping the card's date edit opens the date picker below; the chosen day is only
            // applied when Save is pressed.
            item {
                EditableHistoryCard(
                    records = records,
                    onEditDate = {
                        showDatePicker = true
                    },
                )
            }
            item { SectionHeader(kind.title) }
            item {
                Surface(
                    shape = Gb.cardShape, color = Gb.card()
                ) {
                    val dim = MaterialTheme.colorScheme.onSurfaceVariant
                    // Filtering MeasurementSite.entries makes rows follow the enum's declaration
                    // order rather than the map's insertion order.
                    val kindSites = MeasurementSite.entries.filter {
                        it in addedSites
                    }
                    Column {
                        for (site in kindSites) {
                            // Typing writes into addedSites. Delete is shown only in add mode and
                            // removes the site from both collections, which puts it back among the
                            // add chips.
                            MeasurementInputRow(
                                site = site,
                                unit = unit,
                                value = addedSites[site].orEmpty(),
                                onValueChange = {
                                    addedSites[site] = it
                                },
                                dim = dim,
                                onDelete = {
                                    addedSites.remove(site)
                                    newSites.remove(site)
                                },
                                deletable = showAddSection,
                            )
                        }
                    }
                }
            }
            // Add mode lists chips for every site of this kind that is not already in addedSites,
            // sorted by rawValue. Tapping a chip adds the site with a null value and marks it as
            // new, so Save attaches the gym source to it.
            if (showAddSection) {
                // Add-more: only measurements not added yet.
                val remaining = MeasurementSite.entries
                    .filter { MeasurementRecord.Kind.of(it) == kind && it !in addedSites }
                    .sortedBy { it.rawValue }
                // Once every site of this kind has been added, both the header and the chip row
                // are left out.
                if (remaining.isNotEmpty()) {
                    item {
                        SectionHeader(stringResource(R.string.measurements))
                    }
                    item {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (site in remaining) {
                                AssistChip(
                                    onClick = {
                                        addedSites[site] = null
                                        newSites.add(site)
                                    },
                                    label = { Text(site.displayName) },
                                    modifier = Modifier.testTag(
                                        "recordAdd-${site.rawValue}"
                                    ),
                                    leadingIcon = { Icon(Icons.Default.Add, null) },
                                )
                            }
                        }
                    }
                }
            } else item {
                // Outside add mode the list ends with a delete button, which only opens the
                // confirmation dialog below.
                val onDeleteSelected = {
                    showDeleteDialog = true
                }

                TextButton(
                    onClick = onDeleteSelected,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("recordDelete"),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text(text = stringResource(R.string.delete))
                }
            }
        }
    }

    // The picker stays open while the flag is set, and only dismissing it clears the flag. A pick
    // is converted back to a local date in the same zone() used to build the initial instant, so
    // the stored epoch day matches the day shown.
    if (showDatePicker) {
        // Opens on noon of the dialog's date in the local zone.
        val maxInstant = date.atTime(12, 0).atZone(zone()).toInstant()

        // The pick is stored as an epoch day. The edit Save button saves to this day.
        PastDatePicker(
            initialMillis = maxInstant,
            onDismiss = {
                showDatePicker = false
            },
            onPick = { instant: Instant ->
                pickedDay = instant.atZone(zone()).toLocalDate().toEpochDay()
            },
        )
    }

    if (showDeleteDialog) {
        // deleteDate is force-unwrapped, so the caller must set it before showing the delete
        // dialog, or this throws.
        val title = deleteTitle(kind, deleteDate!!)
        val message = stringResource(R.string.cant_be_undone)
        // The size is passed both as the plural quantity and as the format argument; for example,
        // 3 selected records picks the plural form for 3 and inserts the number 3.
        val count = pluralStringResource(R.plurals.delete_x_values, selectedRecords.size, selectedRecords.size)
        // Confirming removes every record in selectedRecords in one call; here, only dismissing
        // resets the dialog flag.
        ConfirmDialog(title = title, text = count, destructive = message, onConfirm = {
            model.removeMeasurements(selectedRecords)
        }, onDismiss = {
            showDeleteDialog = false
        })
    }
}
