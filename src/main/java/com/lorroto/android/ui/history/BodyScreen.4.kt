package com.lorroto.android.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyTrendRange
import com.lorroto.core.BodyUnits
import com.lorroto.core.MeasurementSite
import com.lorroto.core.WeightUnit
import java.time.Instant

@Composable
private fun SiteRow(
    site: MeasurementSite,
    list: List<BodyMeasurement>,
    range: BodyTrendRange,
    now: Instant,
    unit: WeightUnit,
    onClick: () -> Unit,
) {
    // Rounded in the display unit so the colour below agrees with the shown text; a change that
    // rounds to 0.0 counts as no change. Null means the range gives no delta.
    val delta = range.delta(list, now, zone())?.let {
        BodyUnits.round1(BodyUnits.display(it, site, unit))
    }
    // Accent when the change points the good way for this site, e.g. -0.4 with lowerIsBetter; the
    // opposite direction gets the warm-up colour.
    val deltaColor = when {
        delta == null || delta == 0.0 -> MaterialTheme.colorScheme.onSurfaceVariant
        (delta < 0) == site.lowerIsBetter -> accentText()
        else -> Gb.warmupContent()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("site-${site.rawValue}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = site.displayName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            // The last entry is taken as the latest, so the list must be ordered oldest first.
            Text(
                text = list.lastOrNull()?.let { Dates.dayMonth(it.date) } ?: stringResource(R.string.not_measured),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A trend needs at least two points; only the latest eight are drawn.
        if (list.size > 1) {
            Sparkline(
                values = list.takeLast(8).map { it.value },
                color = deltaColor,
                modifier = Modifier.size(width = 64.dp, height = 26.dp),
            )
        }
        // A minimum width keeps the value column aligned across rows.
        Column(
            modifier = Modifier.widthIn(min = 78.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = list.lastOrNull()?.let { BodyUnits.text(it.value, site, unit) } ?: "\u2013",
                style = Gb.number(MaterialTheme.typography.titleMedium),
            )
            if (delta != null) {
                DeltaText(value = delta, lowerIsBetter = site.lowerIsBetter)
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
