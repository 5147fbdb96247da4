/*
 * Steps through the given measurement sites one at a time, collects a value per site and logs them
 * all as a single body session dated by a user-chosen instant. The remembered index picks the
 * current site, and the previousValues map holds each site's value; the map is filled by typing,
 * or by next() copying the previous site's value or the stored last measurement. Skip and next
 * both advance the index, and on the last site both call save(). save() hands a snapshot of the
 * map to the model and leaves through onBack.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant

/**
 * Each site in list is one step; list must be non-empty, since the first composition reads
 * list[0].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList")
private fun MeasureSessionDialog(
    list: List<MeasurementSite>,
    data: StoredData,
    unit: WeightUnit,
    model: AppModel,
    onBack: () -> Unit,
) {
    // Stays within 0 until list.size - 1: skip() and next() save on the last site instead of
    // incrementing.
    var index by remember { mutableIntStateOf(0) }
    // Starts at the moment the dialog is first composed; the date picker can replace it.
    var savedDate by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var saving by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Only sites with an entry here are logged. A missing key means the site is left out of the
    // session.
    val previousValues = remember { mutableStateMapOf<MeasurementSite, Double>() }

    val site = list[index]
    val previousValue = data.lastMeasurement(site)
    // Shows the typed value first, then the last stored measurement, then 0.0; the 0.0 fallback is
    // display only and is never written to the map.
    val currentValue = previousValues[site] ?: previousValue ?: 0.0
    // Nothing typed yet for a site that follows an entered one: the next step copies it over.
    val sameAsLeft = index > 0 && site !in previousValues && list[index - 1] in previousValues

    fun save() {
        if (saving) return
        saving = true
        // toMap() passes a copy, so later edits to the state map cannot change what was logged.
        model.logBodySession(previousValues.toMap(), unit, Instant.ofEpochMilli(savedDate))
        onBack()
    }

    fun skip() {
        // Drops any value typed for this site, so a skipped site is never logged, even if the user
        // typed into it first.
        previousValues.remove(list[index])
        if (index == list.size - 1) save() else index++
    }

    fun next() {
        val current = list[index]
        if (current !in previousValues) {
            // For sites [A, B] with 30 typed for A and nothing for B, pressing next on B stores 30
            // for B. The field on B may show B's older stored value instead, because currentValue
            // does not look at A.
            val carried = if (index > 0) previousValues[list[index - 1]] else null
            (carried ?: data.lastMeasurement(current))?.let { previousValues[current] = it }
        }
        // If neither a carried value nor a stored measurement exists, the site gets no entry and
        // is left out of the session.
        if (index == list.size - 1) save() else index++
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.measure_x_of_x, index + 1, list.size)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = ::skip,
                        modifier = Modifier.width(120.dp).testTag("measureSkip")
                            .heightIn(min = 52.dp),
                        // A save in flight locks both actions.
                        enabled = !saving
                    ) {
                        Text(
                            stringResource(R.string.skip),
                            textAlign = TextAlign.Center
                        )
                    }
                    Button(
                        onClick = ::next,
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp)
                            .testTag("measureNext"),
                        enabled = !saving
                    ) {
                        // The last step always shows Save, even when sameAsLeft also holds,
                        // because the first matching branch wins.
                        val label = when {
                            index == list.size - 1 -> R.string.save
                            sameAsLeft -> R.string.same_as_left
                            else -> R.string.next
                        }
                        Text(stringResource(label), textAlign = TextAlign.Center)
                    }
                }
            }
        },
        content = { p ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(p)
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                Text(
                    site.name,
                    style = MaterialTheme.typography.headlineSmall
                )
                TextButton(onClick = { showDatePicker = true }) {
                    // Instant.toString gives the ISO-8601 form in UTC, not local time.
                    Text(Instant.ofEpochMilli(savedDate).toString())
                }
                // Typing writes straight into the map, so a typed value takes priority over the
                // copying that next() does.
                WeightEntryField(
                    value = currentValue,
                    onValueChange = { v -> previousValues[site] = v },
                    unit = unit
                )
                // The hint shows the stored last measurement, and it stays the same when the user
                // types a new value.
                if (previousValue != null) {
                    Text(
                        previousValue.toString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    )
    // The first callback closes the picker; the second replaces savedDate, which sets the date of
    // the whole session.
    if (showDatePicker) {
        PastDatePicker(
            Instant.ofEpochMilli(savedDate),
            true,
            { showDatePicker = false },
            { date -> savedDate = date.toEpochMilli() }
        )
    }
}
