package com.lorroto.android.ui.home

import android.text.format.DateFormat
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import java.util.Locale

// Progress metric dropdown menu items, their click handling, and a locale date pattern helper.
// Declared elsewhere in this file:
//   private fun setSelectedMetric(state: MutableState<ProgressMetric>, metric: ProgressMetric)

private fun isMenuExpanded(expanded: MutableState<Boolean>): Boolean {
    return expanded.value
}

private fun setMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Emits one item per metric in list order; an empty list leaves the menu without items.
 */
@Composable
private fun ColumnScope.dropdownMenuItems(
    metrics: List<ProgressMetric>,
    selectedMetric: MutableState<ProgressMetric>,
    currentMetric: ProgressMetric,
    expanded: MutableState<Boolean>
) {
    metrics.forEach { metric ->
        DropdownMenuItem(
            text = { Text(stringResource(metric.title)) },
            onClick = remember(selectedMetric, metric) { { onMetricClick(metric, selectedMetric, expanded) } },
            // Only the currently selected metric shows the trailing check mark
            trailingIcon = if (metric == currentMetric) ExerciseDetailIcons.checkCircle else null
        )
    }
}

/**
 * Any tap, including on the already selected metric, stores that metric and then collapses the
 * menu.
 */
private fun onMetricClick(
    metric: ProgressMetric,
    selectedMetric: MutableState<ProgressMetric>,
    expanded: MutableState<Boolean>
) {
    setSelectedMetric(selectedMetric, metric)
    setMenuExpanded(expanded, false)
}

/**
 * Android turns the skeleton into this locale's field order and separators, so for "MMMMd" US
 * English gives "MMMM d" while UK English gives "d MMMM".
 */
fun bestPattern(skeleton: String, locale: Locale): String = DateFormat.getBestDateTimePattern(locale, skeleton)
