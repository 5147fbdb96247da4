package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.HealthConnectRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyRecords
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit

import java.time.Instant

/**
 * Adds the body screen's rows to the list in display order. Each fixed key must stay unique within
 * the list.
 */
private fun LazyListScope.bodyContentItems(
    data: StoredData,
    weightUnit: WeightUnit,
    showHealth: Boolean,
    now: Instant,
    model: AppModel,
    prefs: HistoryPrefs,
    rangeSelection: MutableState<Boolean>,
    navigator: Navigator,
    showAllDaysExpanded: MutableState<Boolean>,
) {
    // Most recent circumference measurement date
    val latest = data.measurements.filter { it.site.isCircumference }.maxOfOrNull { it.date }
    // Only circumference sites count here, so data holding only other sites shows no "last
    // measured" line.
    if (latest != null) {
        item(key = "last") {
            Text(
                stringResource(R.string.last_measured_x, Dates.relative(latest, now)),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Shape visual
    item(key = "shape") { BodyShapeCard(model, data, prefs) }
    // Range picker
    item(key = "range") {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().testTag("bodyRange")) {
            // Passes the segmented row's own scope so the range buttons can be built as segments
            // of this row.
            bodyRangeButtons(model, rangeSelection, this)
        }
    }
    // Asymmetries
    val asym = BodyRecords.asymmetries(data.measurements, weightUnit)
    // These rows carry no key, so Compose tracks them by position. An empty result adds no rows.
    items(asym) { AsymmetryRow(it) }

    // Tape measure
    item(key = "tapeHeader") { tapeHeaderContent() }
    // The picker, tape and composition items all share rangeSelection, so changing the range
    // updates both sections together.
    item(key = "tape") { tapeContent(data, now, weightUnit, navigator, rangeSelection, this) }

    // Composition
    item(key = "compositionHeader") { compositionHeaderContent() }
    item(key = "composition") { compositionContent(data, now, weightUnit, navigator, rangeSelection, this) }

    // Per-day browser
    if (data.measurements.isNotEmpty()) {
        // Measurements of any site count here, unlike the circumference-only "last measured" line
        // above.
        item(key = "days") {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("measurementDays"),
                shape = RoundedCornerShape(22.dp),
                color = Gb.card,
                onClick = { showAllDaysExpanded.value = true },
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icons pass a null description because the text beside them carries the
                    // meaning.
                    Icon(Icons.Outlined.CalendarMonth, null, tint = accentText())
                    Text(stringResource(R.string.by_date), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // dayCount is passed twice: once to pick the plural form and once as the
                    // format argument.
                    val dayCount = BodyRecords.dayCount(data.measurements, zone())
                    Text(
                        pluralStringResource(R.plurals.n_days, dayCount, dayCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    // Health Connect body sync
    if (showHealth) {
        // The card and the note below both read healthBodySync, so their on/off wording always
        // agrees.
        item(key = "health") {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("healthBodySync"),
                shape = RoundedCornerShape(22.dp),
                color = Gb.card,
                onClick = { navigator.open(HealthConnectRoute) },
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.MonitorHeart, null, tint = accentText())
                    Text(stringResource(R.string.weight_body_fat_from_hc), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    Text(
                        stringResource(if (data.settings.healthBodySync) R.string.on else R.string.off),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item(key = "healthNote") {
            Text(
                stringResource(if (data.settings.healthBodySync) R.string.hc_body_sync_on else R.string.hc_body_sync_off),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
