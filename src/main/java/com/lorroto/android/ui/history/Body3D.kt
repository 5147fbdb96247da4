/*
 * Renders a body mesh on a Compose canvas at a rotation angle held in an Animatable, which
 * horizontal drags, two accessibility actions and a post-drag settle step all update. Drags snap
 * the angle directly, while the actions and the settle step animate it in coroutines from one
 * remembered scope. Each draw has the remembered BodyFrame prepare the mesh for the current angle
 * and canvas size, then draws onto the native canvas on API 29 and up, or through a cached bitmap
 * below that.
 */
package com.lorroto.android.ui.history

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.lorroto.android.R
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A body mesh drawn on a canvas and rotated about the vertical axis. Users drag left or
 * right, or use the accessibility actions, to turn the body around.
 */
@Composable
fun Body3D(mesh: BodyMesh, modifier: Modifier = Modifier) {
    // Keyed on mesh, so a new mesh gets a new frame instead of one prepared for the old mesh.
    val frame = remember(mesh) { BodyFrame(mesh) }
    // Angle in radians with no bound; drags and turns keep adding to it, and only settle folds it
    // back into the range (-2π, 2π).
    val angle = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    val description = stringResource(R.string.body_3d_description)
    val turnLeft = stringResource(R.string.turn_left)
    val turnRight = stringResource(R.string.turn_right)

    Canvas(
        modifier = modifier
            .semantics {
                contentDescription = description
                customActions = listOf(
                    CustomAccessibilityAction(turnLeft) {
                        scope.launch { angle.animateTo(angle.value - Quarter) }
                        // Returning true reports the action as handled while the animation runs on
                        // in the scope.
                        true
                    },
                    CustomAccessibilityAction(turnRight) {
                        scope.launch { angle.animateTo(angle.value + Quarter) }
                        true
                    },
                )
            }
            .pointerInput(mesh) {
                detectHorizontalDragGestures(
                    onDragEnd = { settle(angle, scope) },
                    onDragCancel = { settle(angle, scope) },
                    onHorizontalDrag = { change, dx ->
                        change.consume()
                        scope.launch { angle.snapTo(angle.value + dx / density * DragRadiansPerDp) }
                    },
                )
            },
    ) {
        // Reading angle.value here makes the canvas redraw whenever the angle changes.
        val projected = frame.prepare(mesh, angle.value, size.width, size.height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            frame.draw(drawContext.canvas.nativeCanvas, projected)
        } else {
            // Below API 29, render into a Bitmap and draw that instead.
            val w = size.width.toInt().coerceAtLeast(1)
            // Bitmap.createBitmap throws on a zero width or height, so an empty canvas still gets
            // a 1 by 1 bitmap.
            val h = size.height.toInt().coerceAtLeast(1)
            // The cached bitmap is reused only while the canvas size matches; otherwise a new one
            // replaces it in the frame.
            val bitmap = frame.bitmap.takeIf { it != null && it.width == w && it.height == h }
                ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { frame.bitmap = it }
            // A reused bitmap still holds the previous frame's pixels, so it is cleared before
            // drawing.
            bitmap.eraseColor(android.graphics.Color.TRANSPARENT)
            frame.draw(android.graphics.Canvas(bitmap), projected)
            drawImage(
                image = bitmap.asImageBitmap(),
                dstOffset = IntOffset.Zero,
                dstSize = androidx.compose.ui.unit.IntSize(w, h),
            )
        }
    }
}

/**
 * After a drag ends, ease the body to the closest front- or back-facing angle when it is
 * already close to one.
 */
private fun settle(angle: Animatable<Float, AnimationVector1D>, scope: CoroutineScope) {
    val current = angle.value
    // Kotlin's % keeps the sign of the dividend, so 6.5 becomes about 0.217 and -6.5 about -0.217.
    val normalized = current % (2 * Pi)
    val target = listOf(0f, Pi, 2 * Pi, -Pi, -2 * Pi)
        .minBy { abs(it - normalized) }
    // A normalized 0.217 lies within 0.35 of target 0 and settles; a normalized 1.0 is too far
    // from both 0 and π and stays put.
    if (abs(target - normalized) < 0.35f) { // about 20 degrees
        scope.launch {
            // Jumping to the folded angle first keeps the animation short.
            angle.snapTo(normalized)
            angle.animateTo(target, tween(300))
        }
    }
}

private const val DragRadiansPerDp = 0.012f

private const val Pi = 3.1415927f

private const val Quarter = Pi / 2
