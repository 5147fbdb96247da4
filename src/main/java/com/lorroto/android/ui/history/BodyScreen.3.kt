package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.MeasurementSiteRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyTrendRange
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit

import java.time.Instant

@Composable
private fun SingleChoiceSegmentedButtonRowScope.rangeButtons(model: AppModel, state: MutableState<BodyTrendRange>) {
    val entries = BodyTrendRange.entries
    entries.forEachIndexed { index, item ->
        val selected = selectedRange(state) == item
        // A non-Pro tap on a paid range calls requirePro(HISTORY) and leaves the current selection
        // unchanged; free ranges always select.
        val onClick = {
            if (model.isPro.value || item.isFree) {
                selectRange(state, item)
            } else {
                model.requirePro(ProFeature.HISTORY)
            }
        }
        // Needs the full entry count so only the first and last buttons get rounded outer corners.
        val shape = SegmentedButtonDefaults.itemShape(index, entries.size)
        SegmentedButton(
            selected = selected,
            onClick = onClick,
            shape = shape,
            // Icon shown only when the range is Pro-gated and not yet unlocked.
            icon = {
                if (LocalPro.current.not() && item.isFree.not()) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = stringResource(R.string.pro),
                        modifier = Modifier.size(16.dp),
                    )
                }
            },
            label = {
                Text(item.title, maxLines = 1)
            },
        )
    }
}

@Composable
private fun LazyItemScope.circumferenceSites(
    data: StoredData,
    instant: Instant,
    weightUnit: WeightUnit,
    navigator: Navigator,
    state: MutableState<BodyTrendRange>,
) {
    val sites = MeasurementSite.circumferences
    val range = selectedRange(state)
    SiteList(sites, data, range, instant, weightUnit) {
        val rawVal = it.rawValue
        // The route carries the site's rawValue rather than the enum itself.
        val route = MeasurementSiteRoute(rawVal)
        navigator.open(route)
    }
}

@Composable
private fun LazyItemScope.weightAndFatSites(
    data: StoredData,
    instant: Instant,
    weightUnit: WeightUnit,
    navigator: Navigator,
    state: MutableState<BodyTrendRange>,
) {
    // Fixed order: weight is listed above body fat.
    val sites = listOf(MeasurementSite.WEIGHT, MeasurementSite.BODY_FAT)
    val range = selectedRange(state)
    SiteList(sites, data, range, instant, weightUnit) {
        val rawVal = it.rawValue
        val route = MeasurementSiteRoute(rawVal)
        navigator.open(route)
    }
}

@Composable
private fun SiteList(
    sites: List<MeasurementSite>,
    data: StoredData,
    range: BodyTrendRange,
    now: Instant,
    unit: WeightUnit,
    onOpen: (MeasurementSite) -> Unit,
) {
    Surface(shape = RoundedCornerShape(22.dp), color = Gb.card) {
        Column {
            sites.forEachIndexed { index, site ->
                val history = history(data, site)
                SiteRow(site, history, range, now, unit) { onOpen(site) }
                // A divider goes only between rows, so the last row has none, a single site draws
                // no divider and an empty list leaves an empty card.
                if (index < sites.size - 1) {
                    // The 16dp start inset keeps the divider from reaching the card's left edge.
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
    }
}
