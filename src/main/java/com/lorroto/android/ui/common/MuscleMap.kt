package com.lorroto.android.ui.common

import android.graphics.RectF
import android.graphics.Region
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.core.BodyGender
import com.lorroto.core.Muscle
import com.lorroto.core.MuscleLoad
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Renders a heat-mapped body ([view] side). Each part is filled by the highest intensity among
 * the muscles its slug maps to; parts without mapped muscles stay [base]-tinted.
 *
 * [onTap] opts in to hit-testing: the topmost mapped part under the tap is found and its
 * most-loaded muscle is reported. The contentDescription lists the most-trained muscles.
 */
@Composable
fun BodyHeat(
    view: BodyView,
    intensities: Map<Muscle, Double>,
    gender: BodyGender,
    modifier: Modifier = Modifier,
    /** A muscle whose shared slugs get a hairline stroke. */
    highlighted: Muscle? = null,
    /** When set, tapping a region reports a muscle. Null = static, non-interactive bodies. */
    onTap: ((Muscle) -> Unit)? = null,
) {
    val side = BodyArt.get(LocalContext.current).side(view, gender)
    val base = BodyColors.base()
    val outline = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    val strokeColor = MaterialTheme.colorScheme.onSurface
    val fills = side.parts.map { part ->
        val members = BodyArt.slugMuscles[part.slug] ?: return@map base.copy(alpha = 0.9f)
        // Muscles missing from intensities count as 0.0, so a mapped part always gets a heat
        // colour.
        BodyColors.heat(members.maxOf { intensities[it] ?: 0.0 })
    }
    val res = LocalResources.current
    val description = remember(view, intensities, res) {
        val top = MuscleLoad.top(intensities, 4).map { it.displayName }
        val which = res.getString(if (view == BodyView.FRONT) R.string.body_front else R.string.body_back)
        if (top.isEmpty()) res.getString(R.string.body_no_muscles, which)
        else res.getString(R.string.body_trained, which, top.joinToString(res.getString(R.string.list_separator)))
    }

    // Hit-test geometry shared by the tap handler: uniform-scale "fit" of the viewBox into the
    // canvas (mirrors the draw transform below), so a tap maps back into viewBox space.
    val tapModifier = if (onTap == null) Modifier else Modifier.pointerInput(side, intensities) {
        detectTapGestures { tap ->
            val (scale, dx, dy) = fit(side, size.width.toFloat(), size.height.toFloat())
            // Region works in whole units, so the tap is truncated to integer viewBox coordinates
            // and hit-testing is only as fine as one viewBox unit.
            val sx = ((tap.x - dx) / scale).toInt()
            val sy = ((tap.y - dy) / scale).toInt()
            // Parts are drawn in list order, so the last match is the one painted on top; parts
            // with no slug mapping are skipped so they never swallow a tap.
            val slug = side.parts.lastOrNull { part ->
                BodyArt.slugMuscles[part.slug] != null && contains(part.path, sx, sy)
            }?.slug ?: return@detectTapGestures
            // getValue cannot fail here because the part was only chosen when its slug has a
            // mapping.
            val muscle = BodyArt.slugMuscles.getValue(slug)
                .maxByOrNull { intensities[it] ?: 0.0 }
            // maxByOrNull is null only for an empty muscle list, in which case the tap is ignored.
            if (muscle != null) onTap(muscle)
        }
    }

    Canvas(
        // Size to the body art's own aspect ratio while still respecting incoming constraints.
        modifier = modifier.fitAspect(side.width / side.height).then(tapModifier).semantics {
            contentDescription = description
        },
    ) {
        val (scale, dx, dy) = fit(side, size.width, size.height)
        // Apply (translate, then scale) to every path so the hit-test inverse above matches exactly.
        val m = Matrix().apply { translate(dx, dy); scale(scale, scale) }
        val sil = Path().apply { addPath(side.outline); transform(m) }
        // The silhouette is filled first so parts paint over it, and its outline is stroked last
        // so it stays visible above every part.
        drawPath(sil, base)
        side.parts.forEachIndexed { i, part ->
            val path = Path().apply { addPath(part.path); transform(m) }
            drawPath(path, fills[i])
            if (highlighted != null) {
                val members = BodyArt.slugMuscles[part.slug]
                if (members != null && highlighted in members) {
                    drawPath(path, strokeColor, style = Stroke(width = 1.5.dp.toPx()))
                }
            }
        }
        // This width is in pixels, not dp, so the outline stays a hairline at any density.
        drawPath(sil, outline, style = Stroke(width = 0.6f))
    }
}

/** Two bodies side by side (front then back). Passes [gender]/[highlighted] down. */
@Composable
fun MuscleMap(
    intensities: Map<Muscle, Double>,
    gender: BodyGender,
    modifier: Modifier = Modifier,
    highlighted: Muscle? = null,
    spacing: Dp = 8.dp,
    onTap: ((Muscle) -> Unit)? = null,
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
        BodyHeat(BodyView.FRONT, intensities, gender, Modifier.weight(1f), highlighted, onTap)
        BodyHeat(BodyView.BACK, intensities, gender, Modifier.weight(1f), highlighted, onTap)
    }
}

/**
 * Size [this] to the given aspect [ratio] after applying the incoming constraints. Picks the
 * largest width the constraints allow (derived from the bounded height when width is unbounded),
 * then derives and clamps the height, keeping w/h close to [ratio].
 */
private fun Modifier.fitAspect(ratio: Float): Modifier = this.layout { measurable, constraints ->
    val maxW = if (constraints.hasBoundedWidth) constraints.maxWidth
    else if (constraints.hasBoundedHeight) (constraints.maxHeight * ratio).roundToInt()
    else 0 // unbounded both ways: fall back to the minimum width.
    val w = maxW.coerceAtLeast(constraints.minWidth)
    // Example: w = 300 at ratio 0.5 gives h = 600; a smaller bounded maxHeight or a larger
    // minHeight then wins, so w/h can drift from the ratio.
    val hFromRatio = (w / ratio).roundToInt()
    val h = (if (constraints.hasBoundedHeight) minOf(hFromRatio, constraints.maxHeight) else hFromRatio)
        .coerceAtLeast(constraints.minHeight)
    val placeable = measurable.measure(Constraints.fixed(w, h))
    layout(w, h) { placeable.place(0, 0) }
}

/** Uniform "fit" of [side]'s viewBox into a [w]×[h] target: (scale, dx, dy). Shared by draw + hit-test. */
private fun fit(side: BodyArt.Side, w: Float, h: Float): Triple<Float, Float, Float> {
    // Example: a 100×200 viewBox in a 300×300 canvas gives scale min(3, 1.5) = 1.5, so the body is
    // 150 wide and dx = (300 − 150) / 2 − x·1.5 centres it horizontally, while dy = −y·1.5 since
    // the height fills exactly.
    val scale = minOf(w / side.width, h / side.height)
    val dx = (w - side.width * scale) / 2f - side.x * scale
    val dy = (h - side.height * scale) / 2f - side.y * scale
    return Triple(scale, dx, dy)
}

private fun contains(path: Path, x: Int, y: Int): Boolean {
    // Only Android-backed paths can be converted for the Region test; any other Path type throws
    // here.
    if (path !is AndroidPath) throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
    val rect = RectF(); path.asAndroidPath().computeBounds(rect, true)
    val region = Region().apply {
        // Region.setPath needs a clip region; the path bounds are truncated to Int, so they are
        // widened by 1 on every side to keep edge pixels of the path inside the clip.
        setPath(path.asAndroidPath(), Region(rect.left.toInt() - 1, rect.top.toInt() - 1, rect.right.toInt() + 1, rect.bottom.toInt() + 1))
    }
    return region.contains(x, y)
}
