package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.time.Instant

private fun drawLineChart(
    maxValue: Double,
    minValue: Double,
    maxTime: Double,
    minTime: Double,
    values: List<Pair<Instant, Double>>,
    lineColor: Color,
    gridColor: Color,
    scope: DrawScope
) = with(scope) {
    val padding = 6.dp.toPx()
    // An empty range falls back to 1 so a single point or flat series still draws.
    val valueRange = (maxValue - minValue).takeIf { it > 0.0 } ?: 1.0
    val timeRange = (maxTime - minTime).takeIf { it > 0.0 } ?: 1.0

    // Maps a (time, value) point into the padded canvas area, with larger values drawn higher.
    fun positionOf(point: Pair<Instant, Double>): Offset {
        // minTime and timeRange are in epoch milliseconds, matching toEpochMilli. With width 300,
        // padding 12 and a point halfway through the time range, x = 12 + 276 × 0.5 = 150.
        val x = (padding + (size.width - 2 * padding) * ((point.first.toEpochMilli() - minTime) / timeRange)).toFloat()
        val y = (size.height - padding - (size.height - 2 * padding) * ((point.second - minValue) / valueRange)).toFloat()
        return Offset(x, y)
    }

    listOf(padding, size.height / 2f, size.height - padding).forEach { y ->
        drawLine(color = gridColor, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
    }

    val path = Path()
    values.forEachIndexed { index, point ->
        val pos = positionOf(point)
        // The first point starts the path with moveTo. An empty list leaves the path empty, so
        // only the grid draws.
        if (index == 0) path.moveTo(pos.x, pos.y) else path.lineTo(pos.x, pos.y)
    }
    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    // Dots are drawn after the line so they sit on top of it.
    values.forEach { point ->
        drawCircle(color = lineColor, radius = 3.5.dp.toPx(), center = positionOf(point))
    }
}

private fun setNoteText(state: MutableState<String>, value: String) { state.value = value }

private fun setProgressMetric(state: MutableState<ProgressMetric>, metric: ProgressMetric) { state.value = metric }
