/*
 * Draws the history charts on Compose Canvases: a bar chart, a line chart over x values, a
 * heart-rate chart with zone bands, and a sparkline. Each interactive chart keeps its selected
 * index in Compose state that resets when its data changes. While drawing, it also records plot
 * geometry (the plot's left edge or the x of each point) in a remembered non-state holder, which
 * its tap and drag handlers read to turn a touch x into an index. axisFrame lays out the y grid
 * and returns the plot rectangle everything else is placed in, and tooltip draws the selection's
 * bubble last so it sits on top.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorroto.android.R
import com.lorroto.android.duration
import com.lorroto.android.number
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.ChartScale
import com.lorroto.core.HeartRateSample
import com.lorroto.core.HeartRateZones

import kotlin.math.max
import kotlin.math.min

/**
 * Builds the shared grid colour, text styles and tooltip colours from the Material scheme. The
 * arguments are positional, so their order must match ChartStyle's constructor. Both text styles
 * use tabular figures ("tnum") so digits keep equal width and stacked labels line up.
 */
@Composable
private fun chartStyle(): ChartStyle {
    val colors = MaterialTheme.colorScheme
    return ChartStyle(
        colors.outlineVariant.copy(alpha = 0.7f),
        TextStyle(color = colors.onSurfaceVariant, fontSize = 10.sp, fontFeatureSettings = "tnum"),
        TextStyle(
            color = colors.inverseOnSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFeatureSettings = "tnum",
        ),
        colors.inverseSurface,
        colors.inverseOnSurface,
    )
}

// Draws horizontal grid lines with their labels on the left and returns the remaining plot area.
private fun DrawScope.axisFrame(
    measurer: TextMeasurer,
    style: ChartStyle,
    axis: ChartScale.Axis,
    label: (Double) -> String,
    bottom: Float,
    ticks: List<Double> = axis.ticks,
): Rect {
    // Labels are measured before anything is drawn because the widest one sets the plot's left
    // edge. With no ticks, the gutter is just the 6 dp gap.
    val layouts = ticks.map { measurer.measure(label(it), style.label) }
    val labelWidth = (layouts.maxOfOrNull { it.size.width } ?: 0) + 6.dp.toPx()
    // 6 dp at the top leaves room for the upper half of the top label, and bottom is space the
    // caller reserves for x labels. Example: a widest label of 30 px at density 2 puts the plot's
    // left edge at 42 px.
    val rect = Rect(labelWidth, 6.dp.toPx(), size.width, size.height - bottom)
    // fraction maps a tick onto 0..1 of the axis and is inverted here because screen y grows
    // downward. For instance, 0.25 on a plot from 12 to 212 lands at 212 - 50 = 162.
    ticks.forEachIndexed { i, tick ->
        val y = rect.bottom - (axis.fraction(tick) * (rect.bottom - rect.top)).toFloat()
        drawLine(style.grid, start = Offset(rect.left, y), end = Offset(rect.right, y), strokeWidth = 1f)
        val layout = layouts[i]
        // Each label is right-aligned to end 6 dp left of the plot and is centred vertically on
        // its grid line.
        drawText(
            layout,
            topLeft = Offset(labelWidth - 6.dp.toPx() - layout.size.width, y - layout.size.height / 2f),
        )
    }
    return rect
}

// Bubble centred above the anchor, kept inside the canvas horizontally.
private fun DrawScope.tooltip(
    measurer: TextMeasurer,
    style: ChartStyle,
    text: String,
    anchorX: Float,
    top: Float,
) {
    val layout = measurer.measure(text, style.tooltip)
    val padX = 8.dp.toPx()
    val padY = 4.dp.toPx()
    // The bubble is the text plus 8 dp of padding on each side horizontally and 4 dp vertically.
    val w = layout.size.width + padX * 2f
    val h = layout.size.height + padY * 2f
    // max(0, ...) keeps the range valid when the bubble is wider than the canvas, which pins it to
    // the left edge. Example: anchorX 10 with w 80 gives -30, clamped to 0.
    val left = (anchorX - w / 2f).coerceIn(0f, max(0f, size.width - w))
    // The bubble sits 4 dp above top and is pushed down to 0 rather than being cut off at the
    // canvas top.
    val y = max(0f, top - h - 4.dp.toPx())
    drawRoundRect(
        style.tooltipBg,
        topLeft = Offset(left, y),
        size = Size(w, h),
        cornerRadius = CornerRadius(8.dp.toPx()),
    )
    drawText(layout, topLeft = Offset(left + padX, y + padY))
}

/**
 * Draws one bar per value in equal-width slots. Tapping a slot selects it and shows valueText for
 * that index, tapping it again clears it, and dragging selects whichever slot is under the finger.
 * xLabels is indexed like values, and any index past its end gets no label.
 */
@Composable
fun BarChart(
    values: List<Double>,
    xLabels: List<String>,
    yLabel: (Double) -> String,
    valueText: (Int) -> String,
    description: String,
    modifier: Modifier = Modifier,
    height: Dp = 170.dp,
) {
    val measurer = rememberTextMeasurer()
    val style = chartStyle()
    val barColor = MaterialTheme.colorScheme.primary
    // Keyed on values so that a selection never outlives the list it indexes.
    var selected by remember(values) { mutableStateOf<Int?>(null) }
    val axis = remember(values) { ChartScale.axis(values, true) }
    // Left edge of the plot area, written while drawing and read by the gesture handlers.
    val frame = remember { floatArrayOf(0f) }

    // Slot math is relative to the plot: frame[0] is taken off both the touch x and the canvas
    // width, because the plot runs from the label gutter to the right edge. Before the first draw
    // frame[0] is 0, so the whole width counts.
    fun pickSlot(x: Float, width: Float) {
        selected = ChartScale.slot(x - frame[0], width - frame[0], values.size)
    }

    // Both gesture handlers are keyed on values so they restart with the new list. A tap compares
    // against the previous selection, so a second tap on the same slot clears it.
    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .semantics { contentDescription = description }
            .pointerInput(values) { detectTapGestures { pos -> val prev = selected; pickSlot(pos.x, size.width.toFloat()); if (prev == selected) selected = null } }
            .pointerInput(values) { detectHorizontalDragGestures(onDragStart = { pos -> pickSlot(pos.x, size.width.toFloat()) },
                onHorizontalDrag = { change, _ -> pickSlot(change.position.x, size.width.toFloat()) }) }
    ) {
        // An empty list draws nothing, which also avoids dividing the width by a zero slot count
        // below.
        if (values.isEmpty()) return@Canvas
        val rect = axisFrame(measurer, style, axis, yLabel, 16.dp.toPx())
        // Written to a plain array so that drawing does not trigger recomposition.
        frame[0] = rect.left
        val slot = (rect.right - rect.left) / values.size
        // Example: a 300 px plot with 10 values gives 30 px slots and 18.6 px bars, unless 28 dp
        // is narrower.
        val barW = min(0.62f * slot, 28.dp.toPx())
        // About one label fits per 44 dp, with at least one; labelStride turns that budget into
        // the step between labelled indices.
        val stride = ChartScale.labelStride(values.size, max(1, ((rect.right - rect.left) / 44.dp.toPx()).toInt()))
        values.forEachIndexed { i, v ->
            val cx = rect.left + slot * (i + 0.5f)
            val y = rect.bottom - (axis.fraction(v) * (rect.bottom - rect.top)).toFloat()
            val dim = selected != null && selected != i
            // Only positive values get a bar. A zero or negative value leaves its slot empty but
            // still gets its x label.
            if (v > 0) {
                val r = Rect(cx - barW / 2, y, cx + barW / 2, rect.bottom)
                // Only the top corners are rounded, so the bar sits flat on the baseline.
                val path = androidx.compose.ui.graphics.Path().apply { addRoundRect(RoundRect(r, topLeft = CornerRadius(3.dp.toPx()), topRight = CornerRadius(3.dp.toPx()), bottomRight = CornerRadius.Zero, bottomLeft = CornerRadius.Zero)) }
                // The gradient fades from full colour to 72% alpha downward. While another bar is
                // selected, this one draws at 35%.
                drawPath(path, Brush.verticalGradient(listOf(barColor, barColor.copy(alpha = 0.72f)), startY = r.top, endY = r.bottom), alpha = if (dim) 0.35f else 1f)
            }
            if (i % stride == 0 && i < xLabels.size) {
                val t = measurer.measure(xLabels[i], style.label)
                // A label may reach 4 dp into the gutter but never past the canvas's right edge.
                drawText(t, topLeft = androidx.compose.ui.geometry.Offset((cx - t.size.width / 2f).coerceIn(rect.left - 4.dp.toPx(), size.width - t.size.width), rect.bottom + 3.dp.toPx()))
            }
        }
        // The tooltip anchor is held at least 24 dp below the plot top, so a full-height bar still
        // leaves room for the bubble.
        selected?.let { i -> val cx = rect.left + slot * (i + 0.5f); val y = rect.bottom - (axis.fraction(values[i]) * (rect.bottom - rect.top)).toFloat(); tooltip(measurer, style, valueText(i), cx, max(y, rect.top + 24.dp.toPx())) }
    }
}

/**
 * Places each value at an x proportional to its xs entry (xs[i] pairs with values[i], so xs needs
 * an entry per value) and labels only the first and last x. Taps and drags snap to the nearest
 * drawn point, with the same toggle behaviour as BarChart.
 */
@Composable
fun LineChart(
    xs: List<Long>,
    values: List<Double>,
    yLabel: (Double) -> String,
    xLabel: (Long) -> String,
    valueText: (Int) -> String,
    description: String,
    modifier: Modifier = Modifier,
    height: Dp = 200.dp,
) {
    val measurer = rememberTextMeasurer()
    val style = chartStyle()
    val color = MaterialTheme.colorScheme.primary
    val surface = MaterialTheme.colorScheme.surface
    var selected by remember(values) { mutableStateOf<Int?>(null) }
    val axis = remember(values) { ChartScale.axis(values, false) }
    // Horizontal positions of the drawn points, used to map touches to indices.
    val positions = remember { mutableListOf<Float>() }

    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .semantics { contentDescription = description }
            .pointerInput(values) { detectTapGestures { pos -> val idx = ChartScale.nearestIndex(positions, pos.x); selected = if (idx == selected) null else idx } }
            .pointerInput(values) { detectHorizontalDragGestures(onDragStart = { pos -> selected = ChartScale.nearestIndex(positions, pos.x) },
                onHorizontalDrag = { change, _ -> selected = ChartScale.nearestIndex(positions, change.position.x) }) }
    ) {
        if (values.isEmpty()) return@Canvas
        val rect = axisFrame(measurer, style, axis, yLabel, 16.dp.toPx())
        val pad = 6.dp.toPx()
        // spanX is at least 1, so equal xs do not divide by zero; in that case every point lands
        // at the left padding.
        val minX = xs.min(); val spanX = max(1L, xs.max() - minX).toFloat()
        // Example: xs 100, 150, 200 on a 300 px plot with 12 px padding gives an inner width of
        // 276, so 150 sits at left + 12 + 138. A single x is centred instead.
        val pts = values.indices.map { i -> androidx.compose.ui.geometry.Offset(if (xs.size == 1) rect.center.x else rect.left + pad + ((xs[i] - minX).toFloat() / spanX) * (rect.right - rect.left - 2 * pad), rect.bottom - (axis.fraction(values[i]) * (rect.bottom - rect.top)).toFloat()) }
        // Replaced on every draw so that the gesture handlers match what is on screen.
        positions.clear(); positions += pts.map { it.x }
        val path = androidx.compose.ui.graphics.Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The selected point is drawn larger, with a surface-coloured centre that makes it look
        // like a ring.
        pts.forEachIndexed { i, p -> val r = if (selected == i) 5.dp else 3.5.dp; drawCircle(color, r.toPx(), p); if (selected == i) drawCircle(surface, 2.dp.toPx(), p) }
        // distinct stops the same label from being drawn twice when there is only one x.
        listOf(0, xs.size - 1).distinct().forEach { i ->
            val t = measurer.measure(xLabel(xs[i]), style.label)
            drawText(t, topLeft = androidx.compose.ui.geometry.Offset((pts[i].x - t.size.width / 2f).coerceIn(rect.left, size.width - t.size.width), rect.bottom + 3.dp.toPx()))
        }
        selected?.let { i ->
            val p = pts[i]
            drawLine(style.grid, start = androidx.compose.ui.geometry.Offset(p.x, rect.top), end = androidx.compose.ui.geometry.Offset(p.x, rect.bottom), strokeWidth = 1.dp.toPx())
            tooltip(measurer, style, valueText(i), p.x, max(p.y - 6.dp.toPx(), rect.top + 24.dp.toPx()))
        }
    }
}

/**
 * The value is clamped to the fixed 70..200 axis, so readings outside that range are pinned to the
 * plot's bottom or top edge.
 */
private fun heartRateY(rect: Rect, axis: ChartScale.Axis, value: Double): Float =
    rect.bottom - (axis.fraction(value.coerceIn(70.0, 200.0)) * (rect.bottom - rect.top)).toFloat()

/**
 * Not clamped, unlike heartRateY; the x axis is built from the data's own range.
 */
private fun heartRateX(rect: Rect, axis: ChartScale.Axis, value: Double): Float =
    rect.left + (axis.fraction(value) * (rect.right - rect.left)).toFloat()

/**
 * Draws bpm over time on a fixed 70..200 scale, with a shaded band behind it for each zone and
 * dashed vertical lines at markers. samples must be non-empty, since maxOf throws on an empty
 * list.
 */
@Composable
fun HeartRateChart(
    samples: List<HeartRateSample>,
    markers: List<Double>,
    maxHeartRate: Int,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    val style = chartStyle()
    val gridColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
    val zones = remember(maxHeartRate) { HeartRateZones.zones(maxHeartRate) }
    // Sample offsets are divided by 60; markers and the x ticks use this same scale.
    val xOf = remember(samples) { samples.map { it.offset / 60.0 } }
    var selected by remember(samples) { mutableStateOf<Int?>(null) }
    val positions = remember { mutableListOf<Float>() }
    val avg = samples.map { it.bpm }.average().toInt()
    val maxBpm = samples.maxOf { it.bpm }
    val a11y = stringResource(R.string.heart_rate_chart_description, avg, maxBpm)
    val minUnit = stringResource(R.string.min_unit)
    val bpmAt = stringResource(R.string.x_bpm_x)

    Canvas(
        modifier
            .fillMaxWidth()
            .height(160.dp)
            .semantics { contentDescription = a11y }
            .pointerInput(samples) { detectHorizontalDragGestures(onDragStart = { pos -> selected = ChartScale.nearestIndex(positions, pos.x) }, onDragEnd = { selected = null }, onHorizontalDrag = { change, _ -> selected = ChartScale.nearestIndex(positions, change.position.x) }) }
            .pointerInput(samples) { detectTapGestures { pos -> val idx = ChartScale.nearestIndex(positions, pos.x); selected = if (idx == selected) null else idx } }
    ) {
        val yAxis = ChartScale.Axis(70.0, 200.0, listOf(80.0, 120.0, 160.0, 200.0))
        val rect = axisFrame(measurer, style, yAxis, { it.toInt().toString() }, 16.dp.toPx())
        // Each zone is clipped to 70..200 before mapping. Example: a zone from 50 to 100 shades
        // 70..100, while a zone from 200 to 220 collapses to zero height and is skipped.
        zones.forEachIndexed { i, z ->
            val top = heartRateY(rect, yAxis, min(200, z.upper).toDouble()); val bot = heartRateY(rect, yAxis, max(70, z.lower).toDouble())
            // zoneColors is indexed by zone position, so there must be no more zones than colours.
            if (bot > top) drawRect(zoneColors[i].copy(alpha = 0.08f), topLeft = androidx.compose.ui.geometry.Offset(rect.left, top), size = Size(rect.right - rect.left, bot - top))
        }
        // The axis spans 0 to the last sample's scaled offset, with 1.0 used when there are none.
        val xAxis = ChartScale.axis(listOf(0.0, xOf.maxOrNull() ?: 1.0), true)
        markers.forEach { m ->
            val x = heartRateX(rect, xAxis, m / 60.0)
            drawLine(gridColor, start = androidx.compose.ui.geometry.Offset(x, rect.top), end = androidx.compose.ui.geometry.Offset(x, rect.bottom), strokeWidth = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())))
        }
        val pts = samples.indices.map { i -> androidx.compose.ui.geometry.Offset(heartRateX(rect, xAxis, xOf[i]), heartRateY(rect, yAxis, samples[i].bpm.toDouble())) }
        positions.clear(); positions += pts.map { it.x }
        val path = androidx.compose.ui.graphics.Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
        drawPath(path, Gb.heart, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        xAxis.ticks.forEach { t ->
            val lab = measurer.measure(number(t), style.label)
            drawText(lab, topLeft = androidx.compose.ui.geometry.Offset((heartRateX(rect, xAxis, t) - lab.size.width / 2f).coerceIn(rect.left, size.width - lab.size.width), rect.bottom + 3.dp.toPx()))
        }
        // The unit label sits at the bottom-right corner, just inside the plot above its baseline.
        val l2 = measurer.measure(minUnit, style.label); drawText(l2, topLeft = androidx.compose.ui.geometry.Offset(size.width - l2.size.width, rect.bottom - l2.size.height - 2.dp.toPx()))
        selected?.let { i ->
            val p = pts[i]; drawLine(style.grid, start = androidx.compose.ui.geometry.Offset(p.x, rect.top), end = androidx.compose.ui.geometry.Offset(p.x, rect.bottom), strokeWidth = 1.dp.toPx())
            drawCircle(Gb.heart, 4.dp.toPx(), p)
            // bpmAt is formatted with the bpm first and then the duration text, so its
            // placeholders must follow that order.
            tooltip(measurer, style, String.format(bpmAt, samples[i].bpm, duration(samples[i].offset.toLong())), p.x, max(p.y, rect.top + 24.dp.toPx()))
        }
    }
}

/**
 * Fill colours indexed by heart-rate zone position; there are five entries.
 */
val zoneColors = listOf(Color(0xFF8E8E93), Color(0xFF0A84FF), Color(0xFF30D158), Color(0xFFFF9F0A), Color(0xFFFF453A))

@Composable
fun Sparkline(values: List<Double>, color: Color, modifier: Modifier = Modifier) {
    val points = remember(values) { ChartScale.sparkline(values) }
    Canvas(modifier) {
        // Fewer than two points cannot form a line, so nothing is drawn.
        if (points.size < 2) return@Canvas
        val pad = 3.dp.toPx()
        // x is a fraction of the full width. y is placed top-down within the height minus 3 dp of
        // padding at each end: 0 lands on the top pad and 1 on the bottom pad, with no inversion
        // here.
        val pts = points.map { (x, y) -> androidx.compose.ui.geometry.Offset((x * size.width).toFloat(), (y * (size.height - 2 * pad)).toFloat() + pad) }
        val path = androidx.compose.ui.graphics.Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(color, 3.dp.toPx(), pts.last())
    }
}
