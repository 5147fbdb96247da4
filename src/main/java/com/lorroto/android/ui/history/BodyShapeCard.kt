/*
 * Shows how body measurements changed between two tape-measure days, as a 3D mesh or as a 2D
 * outline with labelled changes. BodyShapeCard picks a Now and a Then day and loads each day's
 * values. It builds a BodyComparison and BodyProportions and hashes them into a key. A
 * LaunchedEffect runs Context.fit on Dispatchers.Default and keeps the resulting FittedShape,
 * which is drawn only while its key matches the current inputs. BodyShapeFigure unions the
 * contours with contoursPath and shares its zoom, pan and size state between the double-tap
 * handler, the pinch/drag handler and the reset button. DateMenu picks dates; without Pro, only
 * the first two days of the full list can be chosen.
 */
package com.lorroto.android.ui.history

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.core.BodyComparison
import com.lorroto.core.BodyContour
import com.lorroto.core.BodyGender
import com.lorroto.core.BodyProportions
import com.lorroto.core.BodyShape
import com.lorroto.core.BodyUnits
import com.lorroto.core.FittedBodies
import com.lorroto.core.MeasurementSite
import com.lorroto.core.MeasurementTrend
import com.lorroto.core.StoredData
import com.lorroto.core.Vec2
import com.lorroto.core.WeightUnit

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.abs

/// 比对形态：优先 assets 的 3D 基模，退回程序剪影。
internal fun Context.fit(
    key: String,
    comparison: BodyComparison,
    proportions: BodyProportions,
): FittedShape {
    // BodyAssets.model can return null; the asset-based branch runs only when it returns a model.
    val model = BodyAssets.model(this)
    if (model != null) {
        // FittedBodies.fit gives a now fit and an optional then fit. listOfNotNull below turns a
        // null frontOutline into an empty list rather than failing.
        val pair = FittedBodies.fit(
            model, comparison.drawnNow, comparison.drawnThen,
            proportions,
        )
        // Anchors and the mesh come only from the now fit, so the 3D view and the label anchors
        // always reflect the Now day.
        return FittedShape(
            key = key,
            now = listOfNotNull(model.frontOutline(pair.now.vertices)),
            then = pair.then?.let { listOfNotNull(model.frontOutline(it.vertices)) },
            anchors = pair.now.anchors,
            mesh = BodyMesh.build(this, model, pair.now),
        )
    }
    // Without a model, the outline comes from BodyShape. mesh stays null, which is what hides the
    // 3D/2D toggle in the card.
    val nowShape = BodyShape(comparison.drawnNow, proportions)
    return FittedShape(
        key = key,
        now = nowShape.outline(),
        then = comparison.drawnThen?.let { BodyShape(it, proportions).outline() },
        anchors = nowShape.anchors(),
        mesh = null,
    )
}

/**
 * Builds the card from stored measurements. The Now/Then choice flows into value maps, then into
 * the comparison, then into the fit key, and the key decides when a new fit runs.
 */
@Composable
fun BodyShapeCard(
    model: AppModel,
    data: StoredData,
    prefs: HistoryPrefs,
) {
    // The same id scopes tapeDays and both values lookups, so dates and values come from one
    // source.
    val id = zone()
    val days = remember(data.measurements) { MeasurementTrend.tapeDays(data.measurements, id) }
    // With no tape days the card renders nothing. Otherwise the first entry of days is the default
    // Now.
    val initialNow = days.firstOrNull() ?: return
    val context = LocalContext.current
    val appContext = context.applicationContext
    val unit = data.settings.weight.unit
    /// User-specified Now/Then (epoch ms); null = default.
    var nowPick by rememberSaveable { mutableStateOf<Long?>(null) }
    var thenPick by rememberSaveable { mutableStateOf<Long?>(null) }
    // A saved pick is used only if that instant is still in days. If the picked day has since
    // disappeared, Now falls back to initialNow.
    val now = nowPick?.let { Instant.ofEpochMilli(it).takeIf(days::contains) } ?: initialNow
    /// Then candidates = remaining dates; default = the latest record before Now.
    val thenDays = days.filter { it != now }
    /// Values cached by (measurements, now).
    val vNow = remember(data.measurements, now) { MeasurementTrend.values(now, data.measurements, id) }

    // Then resolves in order: a saved pick still in thenDays, else the first thenDay earlier than
    // Now, else the first thenDay at all (when Now is the earliest day). With a single day, Then
    // is null.
    val then = thenPick?.let { Instant.ofEpochMilli(it).takeIf(thenDays::contains) }
        ?: thenDays.firstOrNull { it < now } ?: thenDays.firstOrNull()
    // vThen is null whenever there is no Then day, and that null selects the "measure again"
    // branch below.
    val vThen = remember(data.measurements, then) {
        then?.let { MeasurementTrend.values(it, data.measurements, id) }
    }
    // Only circumference sites feed the outline comparison. Weight and body fat reach the screen
    // through Composition and BodyProportions instead.
    val comparison = remember(vNow, vThen) {
        BodyComparison(
            vNow.filterKeys { it.isCircumference },
            vThen?.filterKeys { it.isCircumference },
        )
    }
    // Weight comes from the Now values, so changing Now can change the proportions and therefore
    // the key.
    val proportions = BodyProportions(
        data.settings.heightCm,
        data.settings.inseamCm,
        data.settings.upperBodyCm,
        vNow[MeasurementSite.WEIGHT],
        data.settings.bodyGender == BodyGender.FEMALE,
    )
    /// Fit inputs the same → the drawing isn't recalculated.
    val key = comparison.key(proportions)
    // Not saveable, so after recreation the shape is fitted again. The previous result stays here
    // while a new key is being fitted.
    var fitted by remember { mutableStateOf<FittedShape?>(null) }
    // A key change restarts the effect and cancels a fit that is still running. The guard skips
    // the work when the stored fit already matches the key.
    LaunchedEffect(key) {
        if (fitted?.key != key) {
            // Fitting and mesh building run off the main thread and receive the application
            // context.
            fitted = withContext(Dispatchers.Default) {
                appContext.fit(key, comparison, proportions)
            }
        }
    }
    /// Only a fit for the current key is drawn.
    val drawn = fitted?.takeIf { it.key == key }
    // has3D also counts a mesh in an older fit, so the 3D/2D toggle stays in place while a new fit
    // is computed.
    val has3D = drawn?.mesh != null || fitted?.mesh != null
    val prefer3D by prefs.bodyShape3D
    /// Falls back to 2D without a mesh.
    val show3D = prefer3D && has3D

    GbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.body_shape), Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            if (has3D) {
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.width(120.dp).testTag("bodyShapeMode"),
                ) {
                    // Index 0 is 3D and index 1 is 2D. itemShape(index, 2) rounds only the outer
                    // ends of the pair.
                    listOf(true to stringResource(R.string.three_d), false to stringResource(R.string.two_d))
                        .forEachIndexed { index, (value, text) ->
                            SegmentedButton(
                                selected = prefer3D == value,
                                onClick = { prefs.setBodyShape3D(value) },
                                shape = SegmentedButtonDefaults.itemShape(index, 2),
                                icon = {},
                                label = { Text(text) },
                            )
                        }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        /// Two dates share one row; 3D shows only one.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Now can be chosen from every day. Both menus receive the full days list as all, so
            // Pro gating counts from the same two days.
            DateMenu(model, now, days, days, false,
                Modifier.weight(1f).testTag("bodyShapeNow")) { nowPick = it.toEpochMilli() }
            // The Then menu hides in 3D and when no Then day exists.
            if (!show3D && then != null) {
                Text(
                    stringResource(R.string.vs), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium,
                )
                DateMenu(model, then, thenDays, days, true,
                    Modifier.weight(1f).testTag("bodyShapeThen")) { thenPick = it.toEpochMilli() }
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier.fillMaxWidth().height(360.dp).testTag("bodyShape"),
            contentAlignment = Alignment.Center,
        ) {
            when {
                drawn == null -> CircularProgressIndicator()
                // Here drawn is non-null, so it is fitted, and show3D reduces to prefer3D plus
                // drawn.mesh != null.
                show3D -> Body3D(drawn.mesh!!, Modifier.fillMaxSize())
                else -> BodyShapeFigure(
                    now = drawn.now, then = drawn.then, anchors = drawn.anchors,
                    changes = comparison.changes, unit = unit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        /// The estimate disclaimer shows in every branch.
        val faint = MaterialTheme.typography.labelSmall
        val faintColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f)
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only one of the three hint branches shows. The disclaimer row after them always
            // renders.
            if (show3D) {
                /// Composition changes only show in 2D.
                Text(stringResource(R.string.body_3d_hint), color = faintColor, style = faint)
            } else if (vThen != null) {
                // Composition receives the unfiltered value maps, because it reads weight and body
                // fat.
                Composition(vNow, vThen, unit)
                // The hint wording follows the weight unit: LB uses the inch string, every other
                // unit uses the centimetre string.
                Text(
                    stringResource(
                        if (unit == WeightUnit.LB) R.string.body_2d_hint_in
                        else R.string.body_2d_hint_cm,
                    ),
                    color = faintColor, style = faint,
                )
            } else {
                Text(
                    stringResource(R.string.measure_again_compare),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.testTag("bodyShapeNote"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    Icons.Outlined.Info, contentDescription = null,
                    modifier = Modifier.size(14.dp).padding(top = 1.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    stringResource(R.string.body_estimate_disclaimer),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = faint,
                )
            }
        }
    }
}

/// 所有轮廓合并成一条路径（并集），描边只画外边。
fun contoursPath(parts: List<BodyContour>): Path {
    // Starting from null lets the first contour become the path without a union against an empty
    // path.
    var path: Path? = null
    for (part in parts) {
        val next = Path().apply {
            moveTo(part.start.x.toFloat(), part.start.y.toFloat())
            for (segment in part.segments) {
                // Each segment is a cubic Bézier from the previous endpoint, starting at
                // part.start.
                cubicTo(segment.c1.x.toFloat(), segment.c1.y.toFloat(),
                    segment.c2.x.toFloat(), segment.c2.y.toFloat(),
                    segment.to.x.toFloat(), segment.to.y.toFloat())
            }
            // Closing makes every contour a region, which the fill and the Union operation need.
            close()
        }
        // The union of overlapping parts gives one outer edge, so the stroke skips the inner
        // seams. An empty list yields an empty Path.
        path = path?.let { Path.combine(PathOperation.Union, it, next) } ?: next
    }
    return path ?: Path()
}

/// 2D silhouette: today's outline filled, the earlier one dashed, tape changes labelled on both sides;
/// double-tap or pinch to zoom.
@Composable
fun BodyShapeFigure(
    now: List<BodyContour>,
    then: List<BodyContour>?,
    anchors: Map<MeasurementSite, Vec2>,
    changes: List<BodyComparison.Change>,
    unit: WeightUnit,
    modifier: Modifier = Modifier,
) {
    // Colours are read here because the Canvas draw lambda cannot read composition locals.
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
    val measurer = rememberTextMeasurer()
    // Paths are rebuilt only when the contour lists change, not on every zoom or pan frame.
    val nowPath = remember(now) { contoursPath(now) }
    val thenPath = remember(then) { then?.let { contoursPath(it) } }
    // The union of both outlines' bounds keeps now and then on the same scale. When now plus then
    // hold no contour at all, nothing is drawn.
    val bounds = remember(now, then) { (now + then.orEmpty()).map { it.bounds }.reduceOrNull(BodyContour.Bounds::union) }
        ?: return
    /// Zoom: 1 = fit, up to 6x; values below 1.05 snap back to 1.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // The canvas size in pixels, updated by onSizeChanged and read by clamp.
    var box by remember { mutableStateOf(Size.Zero) }

    // At zoom level L the content overhangs each side by box*(L-1)/2. For a 400px-wide box at
    // level 3, maxX is 400, so pan.x stays within ±400. At level 1 the limit is 0, which forces
    // the pan to zero.
    fun clamp(offset: Offset, level: Float): Offset {
        val maxX = box.width * (level - 1f) / 2f
        val maxY = box.height * (level - 1f) / 2f
        return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }

    // Clamped to the range 1 to 6, and values under 1.05 snap to 1. Pan is clamped again so
    // zooming out never leaves content off-centre; for example, a pinch to 1.03 resets both zoom
    // and pan.
    fun setZoom(value: Float) {
        val coerced = value.coerceIn(1f, 6f)
        zoom = if (coerced < 1.05f) 1f else coerced
        pan = clamp(pan, zoom)
    }

    /// Accessibility description of the figure.
    val resources = LocalResources.current
    // Screen readers hear either a generic description or every change joined with the localized
    // separator.
    val description = if (changes.isEmpty()) {
        resources.getString(R.string.body_shape_description)
    } else {
        val listSeparator = resources.getString(R.string.list_separator)
        resources.getString(R.string.body_shape_compared_x, changes.joinToString(listSeparator) { change ->
            val value = BodyComparison.number(BodyUnits.length(abs(change.delta), unit))
            val lb = unit == WeightUnit.LB
            resources.getString(
                when {
                    change.delta > 0 && lb -> R.string.x_up_x_in
                    change.delta > 0 -> R.string.x_up_x_cm
                    lb -> R.string.x_down_x_in
                    else -> R.string.x_down_x_cm
                },
                change.title, value,
            )
        })
    }

    Box(modifier) {
        // onSizeChanged keeps box in sync for clamp. The two pointerInput blocks both watch the
        // same pointers.
        Canvas(
            Modifier.fillMaxSize().clipToBounds()
                .onSizeChanged { box = it.toSize() }
                .semantics(mergeDescendants = false) { contentDescription = description }
                .pointerInput(Unit) {
                    // Double-tap toggles zoom. When zoomed it resets through setZoom; otherwise it
                    // sets zoom to 3 with pan = -2*(tap - centre), which keeps the tapped point
                    // still. For example, a tap 50px right of centre gets pan.x = -100 and maps to
                    // 3*50 - 100 = 50.
                    detectTapGestures(onDoubleTap = { point ->
                        if (zoom > 1f) {
                            setZoom(1f)
                        } else {
                            zoom = 3f
                            pan = clamp(
                                Offset((point.x - size.width / 2f) * -2f, (point.y - size.height / 2f) * -2f),
                                3f,
                            )
                        }
                    })
                }
                .pointerInput(Unit) {
                    // requireUnconsumed = false lets this loop start even after the tap detector
                    // has seen the down. The loop ends once no pointer is pressed.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            val active = event.changes.filter { it.pressed }
                            if (active.isEmpty()) break
                            // Two or more pressed pointers scale the zoom by the event's pinch
                            // factor through setZoom, which applies the limits and the snap.
                            if (active.size >= 2) {
                                setZoom(zoom * event.calculateZoom())
                                active.forEach { it.consume() }
                            } else if (zoom > 1f) {
                                pan = clamp(pan + event.calculatePan(), zoom)
                                active.forEach { it.consume() }
                            }
                        } while (true)
                    }
                },
        ) {
            /// 有标注时左右各留出标签宽度
            val labelPad = if (changes.isEmpty()) 0f else 112.dp.toPx().coerceAtMost(size.width * 0.3f)
            // The fit scale is the smaller of the width ratio (after reserving labelPad on both
            // sides) and the height ratio, so the whole bounds stay visible with room for labels.
            val scale = minOf(
                (size.width - labelPad * 2) / bounds.width.toFloat(),
                size.height / bounds.height.toFloat(),
            )
            // The centre of the shared bounds is moved to the canvas centre, offset by pan.
            val cx = ((bounds.minX + bounds.maxX) / 2.0).toFloat()
            val cy = ((bounds.minY + bounds.maxY) / 2.0).toFloat()
            // Applied innermost first: the bounds centre moves to the origin, then the drawing
            // scales by zoom*scale, then it shifts to the canvas centre plus pan.
            withTransform({
                translate(size.width / 2f + pan.x, size.height / 2f + pan.y)
                scale(zoom * scale, zoom * scale, Offset.Zero)
                translate(-cx, -cy)
            }) {
                // Multiplying widths by px keeps strokes constant on screen. At scale 2 and zoom
                // 3, px is 1/6, so a 1dp stroke stays 1dp wide after scaling.
                val px = 1f / (zoom * scale)      // 1px at user space of current zoom
                /// 今天轮廓：淡填充 + 实线；上次轮廓：虚线。
                drawPath(nowPath, primary.copy(alpha = 0.10f))
                // Drawing order is the Now fill, then the dashed Then outline, then the solid Now
                // stroke, so the Now line sits on top.
                if (thenPath != null) drawPath(
                    thenPath, onSurface.copy(alpha = 0.75f),
                    style = Stroke(width = 0.8.dp.toPx() * px, cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(3.dp.toPx() * px, 2.5.dp.toPx() * px), 0f)),
                )
                drawPath(nowPath, primary, style = Stroke(width = 1.dp.toPx() * px, join = StrokeJoin.Round))
            }

            /// 数据标注：画布坐标，放大时不画。
            if (zoom < 1.05f && changes.isNotEmpty()) {
                // Repeats the withTransform mapping in canvas coordinates, because text and leader
                // lines are drawn outside the transform so they keep their pixel size.
                fun mapped(point: Vec2) = Offset(
                    x = (point.x.toFloat() - cx) * scale * zoom + size.width / 2f + pan.x,
                    y = (point.y.toFloat() - cy) * scale * zoom + size.height / 2f + pan.y,
                )
                // The label columns sit 12dp outside the right and left edges of the bounds.
                val rightLabelX = mapped(Vec2(bounds.maxX, 0.0)).x + 12.dp.toPx()
                val leftLabelX = mapped(Vec2(bounds.minX, 0.0)).x - 12.dp.toPx()
                /// Torso sites are labelled on the right, the others (mirrored) on the left;
                /// labels stay at least 14dp apart from top to bottom.
                for (rightSide in listOf(true, false)) {
                    // Reset for each side, so the two label columns are spaced independently.
                    var prevY = Float.NEGATIVE_INFINITY
                    changes
                        .filter { BodyComparison.TORSO.contains(it.site) == rightSide }
                        .mapNotNull { change ->
                            val rightTwin = if (rightSide) change.site else (change.site.mirror ?: change.site)
                            anchors[rightTwin]?.let { change to mapped(it) }
                        }
                        .sortedBy { it.second.y }
                        .forEach { (change, anchorPoint) ->
                            val y = maxOf(anchorPoint.y, prevY + 14.dp.toPx())
                            prevY = y
                            val labelX = if (rightSide) rightLabelX else leftLabelX
                            val lineColor = onSurface.copy(alpha = 0.25f)
                            // The dashed leader runs from 3px beside the anchor to 3px short of
                            // the label's edge.
                            drawLine(
                                color = lineColor,
                                start = Offset(anchorPoint.x + if (rightSide) 3f else -3f, anchorPoint.y),
                                end = Offset(labelX + if (rightSide) -3f else 3f, y),
                                strokeWidth = 0.8.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(1.5.dp.toPx(), 2.dp.toPx()), 0f),
                            )
                            /// improved = 变化方向与 lowerIsBetter 一致。
                            val improved = (change.delta < 0) == change.lowerIsBetter
                            // A positive delta gets "+" and anything else gets the minus sign. For
                            // example, a waist delta of -1.5 with lowerIsBetter true counts as
                            // improved and uses primary.
                            val text = buildAnnotatedString {
                                withStyle(SpanStyle(color = onSurfaceVariant)) { append("${change.title} ") }
                                withStyle(SpanStyle(color = if (improved) primary else Gb.warmup)) {
                                    append((if (change.delta > 0) "+" else "−") +
                                        BodyComparison.number(BodyUnits.length(abs(change.delta), unit)))
                                }
                            }
                            // Text is measured on every draw because the label content and its
                            // position depend on the current frame.
                            val laid = measurer.measure(text, labelStyle)
                            // Right labels start at labelX, left labels end at it, and both are
                            // centred vertically on y.
                            drawText(
                                laid,
                                topLeft = Offset(
                                    if (rightSide) labelX else labelX - laid.size.width,
                                    y - laid.size.height / 2f,
                                ),
                            )
                        }
                }
            }
        }

        /// Zoomed in: button to reset the zoom.
        if (zoom > 1f) {
            // The reset button goes through setZoom(1f), so pan is also cleared.
            FilledTonalIconButton(
                onClick = { setZoom(1f) },
                modifier = Modifier.align(Alignment.TopEnd).testTag("bodyShapeZoomOut"),
            ) { Icon(Icons.Default.Close, contentDescription = null) }
        }
    }
}

/// 体重 / 体脂：then → now，两边都有值才显示。
@Composable
private fun Composition(
    now: Map<MeasurementSite, Double>,
    then: Map<MeasurementSite, Double>,
    unit: WeightUnit,
) {
    // Keeps weight then body fat, and only sites that have a value on both days. The values are
    // converted for display before they are compared.
    val items = listOf(MeasurementSite.WEIGHT, MeasurementSite.BODY_FAT).mapNotNull { site ->
        val today = now[site] ?: return@mapNotNull null
        val earlier = then[site] ?: return@mapNotNull null
        Triple(site,
            BodyUnits.round1(BodyUnits.display(earlier, site, unit)),
            BodyUnits.round1(BodyUnits.display(today, site, unit)))
    }
    // If neither site has two values, nothing is emitted, not even the Row.
    if (items.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        items.forEach { (site, earlier, today) ->
            Column(
                /// merge → one accessibility node, not two halves
                modifier = Modifier.semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(site.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("${number(earlier)} → ${number(today)} ${BodyUnits.label(site, unit)}",
                        style = Gb.number(MaterialTheme.typography.bodyMedium))
                    // The comparison uses the round1 values, so changes that round to the same
                    // number show no delta.
                    if (today != earlier) DeltaText(BodyUnits.round1(today - earlier), site.lowerIsBetter)
                }
            }
        }
    }
}

/// 线样：当前 = 实心主色，对比日 = 虚线。
@Composable
private fun LineSample(dashed: Boolean, modifier: Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    Canvas(modifier) {
        // The dashed style mirrors the figure, where the comparison outline is a faded, dashed
        // onSurface line and the current one is solid primary.
        val color = if (dashed) onSurface.copy(alpha = 0.6f) else primary
        val y = size.height / 2f
        drawLine(color, Offset(1f, y), Offset(size.width - 1f, y),
            strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
            pathEffect = if (dashed) PathEffect.dashPathEffect(
                floatArrayOf(3.dp.toPx(), 3.dp.toPx()), 0f) else null)
    }
}

@Composable
private fun DateMenu(
    model: AppModel,
    day: Instant,
    choices: List<Instant>,
    all: List<Instant>,
    dashed: Boolean,
    modifier: Modifier,
    onPick: (Instant) -> Unit,
) {
    // Menu open state is local to each DateMenu instance.
    var open by remember { mutableStateOf(false) }
    // Without Pro, only the first two entries of the full day list are selectable, and the same
    // two are open in both menus.
    val gated = all.take(2)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
            shape = CircleShape,
            color = Gb.card2(),
        ) {
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The line sample acts as a legend tying this menu to its outline style in the
                // figure.
                LineSample(dashed = dashed, Modifier.size(width = 18.dp, height = 6.dp))
                Text(
                    Dates.medium(day), Modifier.weight(1f),
                    style = Gb.number(MaterialTheme.typography.labelLarge),
                    maxLines = 1,
                )
                Icon(
                    Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.choose_date),
                    Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            choices.forEach { choice ->
                val locked = !LocalPro.current && choice !in gated
                DropdownMenuItem(
                    text = { Text(Dates.medium(choice)) },
                    onClick = {
                        open = false
                        if (locked) model.requirePro(ProFeature.HISTORY) else onPick(choice)
                    },
                    trailingIcon = if (locked) {
                        { Icon(Icons.Default.Lock, contentDescription = null, Modifier.size(16.dp)) }
                    } else null,
                )
            }
        }
    }
}
