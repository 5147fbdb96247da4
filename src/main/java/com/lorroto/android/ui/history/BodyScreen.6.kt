package com.lorroto.android.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyUnits
import com.lorroto.core.MeasurementSite
import com.lorroto.core.MeasurementSource
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant

// Detail list for one body measurement site: a trend chart, the how-to text and the dated
// history with swipe-to-delete.
private fun LazyListScope.measurementSiteItems(
    site: MeasurementSite,
    unit: WeightUnit,
    data: StoredData,
    model: AppModel,
    allSite: List<BodyMeasurement>,
    site2: List<BodyMeasurement>,
    fullHistory: Boolean,
    selectedDay: MutableState<Long?>,
) {
    item(key = "chart") {
        GbCard {
            // A line needs at least two points, so with zero or one measurement only the prompt to
            // log another is shown.
            if (site2.size > 1) {
                // Values are converted to the chosen unit, and ys stay index-aligned with xs; the
                // tooltip and the a11y label read the same site2 entries.
                val values = site2.map { BodyUnits.display(it.value, site, unit) }
                val resources = LocalResources.current
                LineChart(
                    xs = site2.map { it.date.toEpochMilli() },
                    ys = values,
                    formatX = { v -> Dates.dayMonth(Instant.ofEpochMilli(v)) },
                    formatY = { v -> number(v) },
                    content = { index ->
                        "${Dates.medium(site2[index].date)} · ${BodyUnits.text(site2[index].value, site, unit)}"
                    },
                    a11yLabel =
                        resources.getString(
                            R.string.x_trend_from_x_to_x,
                            site.displayName,
                            BodyUnits.text(site2.first().value, site, unit),
                            BodyUnits.text(site2.last().value, site, unit),
                        ),
                )
            } else {
                Text(stringResource(R.string.log_two_measurements), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // All-time trend row; tapping it asks for Pro.
            if (!fullHistory && site2.size < allSite.size) {
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clickable { model.requirePro(ProFeature.HISTORY) }
                            .padding(top = 12.dp)
                            .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.all_time_trend), modifier = Modifier.weight(1f))
                    ProBadge()
                }
            }
        }
    }

    item(key = "howHeader") {
        Text(
            stringResource(R.string.how_to_measure),
            modifier = Modifier.padding(start = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    item(key = "how") {
        GbCard {
            // Only circumference sites have a figure; other sites show the how-to text alone,
            // left-aligned.
            if (site.isCircumference) {
                MeasurementSiteFigure(
                    site = site,
                    gender = data.settings.bodyGender,
                    modifier = Modifier.fillMaxWidth().height(190.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    site.howTo,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(site.howTo, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    item(key = "historyHeader") {
        Text(
            stringResource(R.string.history),
            modifier = Modifier.padding(start = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    item(key = "history") {
        Surface(shape = Gb.cardShape, color = Gb.card()) {
            Column {
                // With no entries the loop below draws nothing, so this text is the card's only
                // content.
                if (site2.isEmpty()) {
                    Text(
                        stringResource(R.string.not_measured),
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Rows run in the reverse of site2's order, while the chart and the trend label
                // read it first to last. asReversed is a view, so no list is copied.
                site2.asReversed().forEachIndexed { index, measurement ->
                    key(measurement.id) {
                        SwipeToDelete(onDelete = { deleteBodyMeasurement(model, measurement) }) {
                            Row(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .background(Gb.card())
                                        .clickable(
                                            onClickLabel = stringResource(R.string.open_day),
                                        ) {
                                            // Stores the local calendar day (epoch day in zone())
                                            // rather than the instant, so the day opens regardless
                                            // of the time of measurement.
                                            selectedDay.value = measurement.date.atZone(zone()).toLocalDate().toEpochDay()
                                        }
                                        .padding(horizontal = 16.dp, vertical = 12.dp)
                                        .semantics(mergeDescendants = true) {}
                                        .testTag("siteHistory-$index"),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(Dates.medium(measurement.date))
                                // Only entries whose source is HEALTH get the heart icon. Its
                                // description is what gets read out, because the row merges its
                                // descendants.
                                if (measurement.source == MeasurementSource.HEALTH) {
                                    Icon(
                                        Icons.Default.Favorite,
                                        contentDescription = stringResource(R.string.from_health_connect),
                                        modifier = Modifier.size(12.dp),
                                        tint = Gb.heart,
                                    )
                                }
                                Spacer(Modifier.weight(1f))
                                // Converts to the display unit before rounding to one decimal, so
                                // the rounding applies to the shown value.
                                Text(
                                    number(BodyUnits.round1(BodyUnits.display(measurement.value, site, unit))),
                                    style = Gb.number(MaterialTheme.typography.bodyLarge).copy(fontWeight = FontWeight.Normal),
                                )
                            }
                        }
                    }
                    // Adds a divider only between rows. With 4 rows, indices 0 to 2 get one and
                    // the last row none.
                    if (index < site2.size - 1) {
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                    }
                }
            }
        }
    }

    // Counts the entries that are in allSite but not in site2. For example, 12 stored and 5 shown
    // gives 7 hidden.
    val hiddenCount = allSite.size - site2.size
    // Matches the all-time trend row's condition, so both appear only when history is limited and
    // something is cut off.
    if (hiddenCount > 0 && !fullHistory) {
        item(key = "older") {
            OlderMeasurementsRow(model, hiddenCount)
        }
    }
}
