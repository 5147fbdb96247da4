package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.common.CompactNumberField
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyUnits
import com.lorroto.core.MeasurementSite
import com.lorroto.core.MeasurementSource
import com.lorroto.core.WeightUnit

// Column body of the measurement record dialog: either the editable list of chosen
// sites with their values, or the read-only list of entries.
@Composable
private fun MeasurementRecordDialog(
    entries: List<BodyMeasurement>,
    weightUnit: WeightUnit,
    initialEdit: Boolean,
    initialValues: Map<MeasurementSite, Double>
) {
    // Seeded only on first composition, so a later change to initialEdit does not switch modes.
    val isEditing by remember { mutableStateOf(initialEdit) }
    // Copies initialValues into a state map so edits recompose the rows and never write into the
    // caller's map. Later changes to initialValues are ignored.
    val values = remember { mutableStateMapOf<MeasurementSite, Double>().apply { putAll(initialValues) } }
    // Holds each site whose field last reported invalid input. A site appears at most once.
    val removedSites = remember { mutableStateListOf<MeasurementSite>() }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    if (isEditing) {
                        // Rows follow the enum declaration order of MeasurementSite, not map
                        // insertion order. key(site) keeps each field's state with its site when
                        // another row is removed.
                        values.keys.sortedBy { it.ordinal }.forEachIndexed { index, site ->
                            key(site) {
                            Row(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp, end = 16.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Drops the site from both collections, so a removed row leaves no
                                // stale invalid flag behind.
                                IconButton(
                                    onClick = {
                                        values.remove(site)
                                        removedSites.remove(site)
                                    },
                                    modifier = Modifier.testTag("recordRemove-${site.rawValue}")
                                ) {
                                    Icon(Icons.Default.RemoveCircle, stringResource(R.string.remove_x, site.displayName), tint = MaterialTheme.colorScheme.error)
                                }
                                Text(site.displayName, modifier = Modifier.weight(1f))
                                // Accepts decimals from 0.01 to 999.99. Valid input clears the
                                // site's invalid flag; invalid input adds it only if it is not
                                // already there.
                                CompactNumberField(
                                    value = values[site],
                                    contentDescription = stringResource(R.string.x_value, site.displayName),
                                    placeholder = "0",
                                    modifier = Modifier.testTag("recordValue-${site.rawValue}"),
                                    width = 90.dp,
                                    allowDecimal = true,
                                    minValue = 0.01,
                                    maxValue = 999.99,
                                    onValidityChange = { if (it) removedSites.remove(site) else if (site !in removedSites) removedSites.add(site) },
                                    onValueChange = { values[site] = it }
                                )
                                // The unit label depends on both the site and the chosen weight
                                // unit.
                                Text(
                                    BodyUnits.label(site, weightUnit),
                                    modifier = Modifier.padding(start = 8.dp).width(28.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            }
                            // Dividers go only between rows: with 3 values, they follow indexes 0
                            // and 1.
                            if (index < values.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                        }
                        // Shown once every site has been removed, or when there were no initial
                        // values.
                        if (values.isEmpty()) {
                            Text(stringResource(R.string.add_value_below), modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    } else {
                        // Entries are shown in the order given, without sorting.
                        entries.forEachIndexed { index, entry ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .padding(horizontal = 16.dp)
                                    .semantics(mergeDescendants = true) {}
                                    .testTag("recordEntry-${entry.site.rawValue}"),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(entry.site.displayName)
                                // The heart marker appears only for entries sourced from Health
                                // Connect.
                                if (entry.source == MeasurementSource.HEALTH) Icon(Icons.Default.Favorite, stringResource(R.string.from_health_connect), Modifier.size(12.dp), tint = Gb.heart)
                                Spacer(Modifier.weight(1f))
                                Text(BodyUnits.text(entry.value, entry.site, weightUnit), style = Gb.number(MaterialTheme.typography.bodyLarge).copy(fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            if (index < entries.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                        }
                    }
                }
}
