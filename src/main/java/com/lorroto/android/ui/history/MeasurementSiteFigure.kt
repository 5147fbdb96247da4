package com.lorroto.android.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.lorroto.android.R
import com.lorroto.android.ui.common.BodyArt
import com.lorroto.android.ui.common.BodyColors
import com.lorroto.android.ui.common.BodyView
import com.lorroto.core.BodyGender
import com.lorroto.core.MeasurementSite

/**
 * "Where to measure" figure: renders the front body figure, cropped to a band around the
 * measurement site's horizontal tape with the parts that tape crosses highlighted, and draws a
 * tape line at that site — so your reference measurement is both *visible* and *located*.
 *
 * The crop + reuse mean this inherits the by-muscle body art for free; only the per-site
 * band data ([MeasurementTapes]) and the tape marker are measurement-specific.
 */
@Composable
fun MeasurementSiteFigure(
    site: MeasurementSite,
    gender: BodyGender,
    modifier: Modifier = Modifier,
) {
    val body = BodyArt.get(LocalContext.current)
    val side = body.side(BodyView.FRONT, gender)
    val tape = MeasurementTapes.tape(site, gender)
    val bands = MeasurementTapes.slugs(site)
    val primary = MaterialTheme.colorScheme.primary
    val base = BodyColors.base()
    // A faint surface-tinted outline keeps the silhouette visible in both themes.
    val defaultColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    val description = stringResource(R.string.where_to_measure_x, site.displayName)

    // The parts inside the site's band (the crossed muscle bands), in figure space.
    val highlighted: List<BodyArt.Part> =
        remember(site, side) {
            // A part is kept only if its slug is listed for the site. With no tape, every listed
            // part is kept whatever its position.
            side.parts.filter { part ->
                part.slug in bands &&
                    // Only the bands that cross the tape (when a tape is placed).
                    (tape == null || part.path.getBounds().overlaps(MeasurementTapes.band(tape)))
            }
        }

    Canvas(
        modifier =
            modifier
                // Offscreen layer so clearing the vignette to transparent at the edges reveals
                // the page background rather than black.
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .semantics { contentDescription = description },
    ) {
        // Copies into a new Path before transforming, so the shared art path in side keeps its
        // figure coordinates.
        fun Path.transformed(matrix: Matrix): Path =
            Path().apply {
                addPath(this@transformed)
                transform(matrix)
            }

        // The aspect divides by at least 1 so a zero-height canvas can't divide by zero. A null
        // tape gives the whole figure.
        val region =
            MeasurementTapes.region(
                tape,
                Rect(side.x, side.y, side.x + side.width, side.y + side.height),
                size.width / maxOf(1f, size.height),
            )
        // Uniform fit so the region lies inside the canvas without distortion. E.g. canvas
        // 600x300, region 600x300 → scale 1.
        val scale =
            minOf(size.width / region.width, size.height / region.height)
        // tx and ty put the region's centre at the canvas centre.
        val tx = size.width / 2f - region.center.x * scale
        val ty = size.height / 2f - region.center.y * scale
        val m =
            Matrix().apply {
                // A figure point p lands at p * scale + (tx, ty). The tape coordinates below
                // repeat this mapping by hand, so the two must stay in step.
                translate(tx, ty)
                scale(scale, scale)
            }

        val outline = side.outline.transformed(m)
        // Order matters: base fill, then the tinted parts over it, then the outline stroke last so
        // it stays on top of the fills.
        drawPath(outline, color = base)
        for (part in highlighted) {
            drawPath(part.path.transformed(m), color = primary.copy(alpha = 0.35f))
        }
        drawPath(outline, color = defaultColor, style = Stroke(width = 0.6f))

        if (tape != null) {
            // Same figure-to-canvas mapping as m, applied by hand.
            val y = tape.y * scale + ty
            val from = tape.from * scale + tx
            val to = tape.to * scale + tx
            // 16 figure units thick, but at least 4 px. E.g. scale 0.2 → 3.2 → 4.
            val band = maxOf(4f, 16f * scale)
            // The band: a thick stroke in the primary colour …
            drawLine(primary, Offset(from, y), Offset(to, y), strokeWidth = band, cap = StrokeCap.Round)
            // … with a dark dashed tape on top, so it reads as a measuring tape.
            drawLine(
                color = Color.Black.copy(alpha = 0.45f),
                start = Offset(from, y),
                end = Offset(to, y),
                strokeWidth = band * 0.45f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, maxOf(2.5f, 18f * scale))),
            )
        }

        // Fade the silhouette toward the edges so extraneous body isn't loudly visible; the tape
        // and the crossed bands stay legible in the lit centre. The radial gradient is stretched
        // horizontally to the canvas aspect; DstIn keeps opaque inside → transparent outside.
        val radius = size.height / 2f
        // Stretches x by width/height around the centre, so a circle of radius height/2 becomes an
        // ellipse touching all four edges. E.g. 600x300: a 300-wide rect scales to 600.
        scale(scaleX = size.width / maxOf(1f, size.height), scaleY = 1f, pivot = center) {
            // DstIn keeps what is drawn, scaled by the gradient's alpha: full up to 55% of the
            // radius, fading to none at the edge. Corners outside the ellipse are cleared.
            drawRect(
                brush =
                    Brush.radialGradient(
                        0.55f to Color.Black,
                        1f to Color.Transparent,
                        center = center,
                        radius = radius,
                    ),
                topLeft = Offset(center.x - radius, 0f),
                size = Size(radius * 2f, size.height),
                blendMode = BlendMode.DstIn,
            )
        }
    }
}
