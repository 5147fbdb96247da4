package com.lorroto.android.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.number
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.Pair

// Line of values over time, labelled with the highest and lowest values and the first and last dates.
@Composable
private fun LineChart(points: List<Pair<Instant, Double>>, label: String) {
    val line = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    // The points list must not be empty, since maxOf, minOf and first() all throw on an empty
    // list.
    val maxV = points.maxOf { it.second }
    val minV = points.minOf { it.second }
    // The time range comes from the first and last entries, so points are expected in ascending
    // time order.
    val xMin = points.first().first.toEpochMilli().toDouble()
    val xMax = points.last().first.toEpochMilli().toDouble()

    val locale = currentLocale()
    // The formatter is rebuilt only when the locale changes, not on every recomposition.
    val fmt = remember(locale) {
        DateTimeFormatter.ofPattern(bestPattern("dMMM", locale), locale)
            .withZone(ZoneId.systemDefault())
    }

    // points.size both picks the plural form and fills a format argument.
    val desc = pluralStringResource(
        R.plurals.chart_description, points.size, label,
        points.size, number(HomeFormat.rounded1(points.first().second)),
        number(HomeFormat.rounded1(points.last().second))
    )
    // Merging descendants lets a screen reader announce this single description instead of each
    // axis label separately.
    Column(Modifier.semantics(mergeDescendants = true) { contentDescription = desc }) {
        Row(verticalAlignment = Alignment.Top) {
            // Same 170.dp height as the canvas, so SpaceBetween puts the max label at its top and
            // the min label at its bottom.
            Column(
                modifier = Modifier.height(170.dp).padding(end = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    number(HomeFormat.rounded1(maxV)),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    number(HomeFormat.rounded1(minV)),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Canvas(modifier = Modifier.weight(1f).height(170.dp)) {
                drawLineChart(maxV, minV, xMax, xMin, points, line, grid, this)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 28.dp)
        ) {
            // The weight pushes the last date to the right edge.
            Text(
                fmt.format(points.first().first), modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                fmt.format(points.last().first),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
