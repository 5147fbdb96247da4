/*
 * Plays a one-shot animated logo intro and then calls onFinished. Four bitmaps are sized from a
 * single logo height derived from the available width. Six Animatables hold the progress of each
 * motion. One LaunchedEffect drives them in a fixed order, while the Canvas reads their values
 * every frame to position, scale, mask and fade the pieces. Touches are swallowed for the whole
 * intro, and when system animations are disabled the sequence jumps to its end state and only
 * fades out.
 */
package com.lorroto.android.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.roundToInt

@Composable
fun LaunchSplash(onFinished: () -> Unit) {
    val gymLogo = ImageBitmap.imageResource(
        if (isSystemInDarkTheme()) R.drawable.brand_gym_dark else R.drawable.brand_gym,
    )
    val bLogo = ImageBitmap.imageResource(R.drawable.brand_b)
    val bReveal = ImageBitmap.imageResource(R.drawable.brand_b_reveal)
    val illyLogo = ImageBitmap.imageResource(R.drawable.brand_illy)
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // The effect below is keyed only on metrics, so it reads the callback through this state to
    // call the newest lambda without restarting the animation when the caller recomposes.
    val latestOnFinished by rememberUpdatedState(onFinished)
    // An animator duration scale of 0 means the user has turned animations off; 1 is the fallback
    // when the setting is absent. It is read once per composition entry.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .semantics { contentDescription = "Lorroto" }
            .pointerInput(Unit) {
                // Passing false lets even an already-consumed press start a gesture. Every change
                // is then consumed until all pointers lift, so no tap reaches content beneath the
                // splash.
                awaitEachGesture {
                    awaitFirstDown(false)
                    do {
                        val event = awaitPointerEvent()
                        event.changes.forEach(PointerInputChange::consume)
                    } while (event.changes.any(PointerInputChange::pressed))
                }
            },
    ) {
        val density = LocalDensity.current
        val maxWidthPx = with(density) { maxWidth.toPx() }
        // Each ratio converts to Float before dividing, so integer pixel sizes do not truncate to
        // whole numbers. The metrics are rebuilt only when the width changes.
        val metrics = remember(maxWidthPx) {
            SplashMetrics(
                launchLogoHeight(maxWidthPx, density.density),
                gymLogo.width.toFloat() / gymLogo.height,
                bLogo.width.toFloat() / bLogo.height,
                illyLogo.width.toFloat() / illyLogo.height,
            )
        }

        val puppetProgress = remember { Animatable(0f) }
        val illyExit = remember { Animatable(0f) }
        val wordmarkShift = remember { Animatable(0f) }
        // Starts the gym piece fully off the left edge. With the Canvas formula its left x is
        // -(W+gym)/2 - 20dp + W/2 - gym/2 = -gym - 20dp, leaving a 20dp gap before its right edge.
        val gymOffset = remember {
            Animatable(-(maxWidthPx + metrics.gym) / 2f - with(density) { 20.dp.toPx() })
        }
        val wink = remember { Animatable(0f) }
        val exitScale = remember { Animatable(0f) }

        // Restarts the whole sequence if the metrics change. Each step suspends until its
        // animation ends, so the steps run in the order written unless they are wrapped in launch.
        LaunchedEffect(metrics) {
            if (reduceMotion) {
                illyExit.snapTo(1f)
                wordmarkShift.snapTo(1f)
                gymOffset.snapTo(-metrics.gym / 2f)
                puppetProgress.snapTo(1f)
                pause(0.5)
                exitScale.animateTo(1f, tween(ms(0.25)))
                latestOnFinished()
                return@LaunchedEffect
            }

            // At this target the gym piece's right edge sits exactly on the horizontal centre.
            val gymTarget = -metrics.gym / 2f
            // The gym slide (960 ms) runs beside the B grow (900 ms, ease-in). The grow suspends
            // this coroutine, so the next steps start about 60 ms before the slide ends.
            val parallel = launch { gymOffset.animateTo(gymTarget, tween(ms(0.96))) }
            puppetProgress.animateTo(1f, animationSpec = tween(ms(0.90), easing = EaseIn))
            // The illy exit (370 ms) and its haptic tick run concurrently with the 170 ms wordmark
            // shift, and the haptic fires only after the exit finishes.
            launch {
                illyExit.animateTo(1f, tween(ms(0.37)))
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            wordmarkShift.animateTo(1f, tween(ms(0.17), easing = EaseOut))
            // Waits for the slide so the pause and wink never begin while the gym piece is still
            // moving.
            parallel.join()
            pause(0.35)
            // The wink goes out to 1 and back to 0 on the same spring, then the exit fades for 700
            // ms before onFinished.
            wink.animateTo(1f, animationSpec = swiftSpring(0.20, 0.55))
            wink.animateTo(0f, animationSpec = swiftSpring(0.20, 0.55))
            pause(0.30)
            exitScale.animateTo(1f, tween(ms(0.70)))
            latestOnFinished()
        }

        val bg = colorResource(R.color.splash_background)
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = 1f - exitScale.value }
                .background(bg)
                .graphicsLayer {
                    // At exitScale 1 the content is 8% larger while the outer layer's alpha
                    // reaches 0, so it grows as it fades.
                    val scale = 1f + exitScale.value * 0.08f
                    scaleX = scale
                    scaleY = scale
                },
        ) {
            val centerX = size.width / 2f
            val logoY = size.height / 2f - metrics.height / 2f

            // The shift carries the b half its width right, so its left edge meets the gym piece's
            // right edge at the centre.
            val slide = wordmarkShift.value * metrics.b / 2f
            val puppetX = centerX + slide - metrics.b / 2f
            val wordmarkBounds = Rect(
                puppetX,
                logoY,
                puppetX + metrics.canvas,
                logoY + metrics.height,
            )
            // Offscreen layer limited to the wordmark bounds, so the DstIn blend below affects
            // only pixels drawn inside this layer, not the background.
            drawContext.canvas.saveLayer(wordmarkBounds, Paint())
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                // Inside the layer, the illy piece is kept only where the B reveal mask is opaque.
                drawContext.transform.clipRect(
                    wordmarkBounds.left,
                    wordmarkBounds.top,
                    wordmarkBounds.right,
                    wordmarkBounds.bottom,
                    ClipOp.Intersect,
                )
                drawPiece(
                    illyLogo,
                    puppetX + metrics.illyLeading(illyExit.value),
                    logoY,
                    metrics.illy,
                    metrics.height,
                )
                drawPiece(bReveal, puppetX, logoY, metrics.b, metrics.height, blendMode = BlendMode.DstIn)
            } finally {
                // Restores both the clip and the saved draw size before the layer's own restore
                // composites the masked result onto the canvas.
                drawContext.canvas.restore()
                drawContext.size = saved
            }
            drawContext.canvas.restore()

            val p = puppetProgress.value
            // Maps progress 0..1 to scale 0.4..1.0, for example p = 0.5 gives 0.7.
            val growScale = 0.6f * p + 0.4f
            val growSaved = drawContext.size
            drawContext.canvas.save()
            try {
                // Grows around the piece's centre, and the wink scale below is applied on top
                // around its bottom centre.
                drawContext.transform.scale(growScale, growScale, Offset(puppetX + metrics.b / 2f, logoY + metrics.height / 2f))
                val pivot = puppetX + metrics.b / 2f to logoY + metrics.height
                val wink = wink.value
                // At wink 1 the piece is 6% narrower and 4% taller (0.94 by 1.04), so it squashes
                // upward from its base.
                val exitWinkScale = 1f - 0.06f * wink to 1f + 0.04f * wink
                drawContext.transform.scale(exitWinkScale.first, exitWinkScale.second, Offset(pivot.first, pivot.second))
                drawPiece(bLogo, puppetX, logoY, metrics.b, metrics.height, alpha = p.coerceIn(0f, 1f))
            } finally {
                drawContext.canvas.restore()
                drawContext.size = growSaved
            }
            // Drawn last and outside any transform, so it sits above the other pieces at full
            // size.
            drawPiece(
                gymLogo,
                centerX + gymOffset.value - metrics.gym / 2f,
                logoY,
                metrics.gym,
                metrics.height,
            )
        }
    }
}

const val LAUNCH_B_GLYPH_HEIGHT = 0.904f

const val LAUNCH_B_GLYPH_OFFSET = -0.044f

/**
 * Height is 18% of width, capped at 90dp. For example 1080 px at density 3 gives min(194.4, 270) =
 * 194.4 px.
 */
internal fun launchLogoHeight(width: Float, density: Float): Float = minOf(width * S, 90f * density)

private fun DrawScope.drawPiece(
    image: ImageBitmap,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    alpha: Float = 1f,
    blendMode: BlendMode = DrawScope.DefaultBlendMode,
) {
    // Position and size are rounded to whole pixels, and high filter quality smooths bitmaps
    // scaled away from their native size.
    drawImage(
        image = image,
        dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
        dstSize = IntSize(width.roundToInt(), height.roundToInt()),
        alpha = alpha,
        blendMode = blendMode,
        filterQuality = FilterQuality.High,
    )
}

internal suspend fun pause(seconds: Double) {
    // Truncates to whole milliseconds, so 0.35 becomes 350.
    delay((seconds * 1_000.0).toLong())
}

/**
 * Rounds to the nearest millisecond for tween durations, so 0.96 becomes 960.
 */
internal fun ms(seconds: Double): Int = (seconds * 1_000.0).roundToInt()

internal fun swiftSpring(response: Double, damping: Double): AnimationSpec<Float> {
    // Treats response as the oscillation period, so stiffness is (2π/period)². For 0.20 s that is
    // about 31.4² ≈ 987.
    val angularFrequency = 2.0 * PI / response
    return spring(dampingRatio = damping.toFloat(), stiffness = (angularFrequency * angularFrequency).toFloat())
}

private const val S = 0.18f

/**
 * These are the standard CSS ease-in and ease-out cubic Bézier curves.
 */
internal val EaseIn = CubicBezierEasing(0.42f, 0f, 1f, 1f)
internal val EaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
