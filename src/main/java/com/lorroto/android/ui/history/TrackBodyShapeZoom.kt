package com.lorroto.android.ui.history

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackBodyShapeZoom(
    zoom: androidx.compose.runtime.MutableFloatState,
    pan: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    boxSize: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Size>,
) {
    // Starts tracking even if another handler already consumed the first down.
    awaitFirstDown(requireUnconsumed = false)
    // Keeps reading events until no pointer remains pressed.
    do {
        val ev = awaitPointerEvent()
        // Only engage on a pinch (two or more pressed pointers) or once already zoomed in.
        val active = ev.changes.count { it.pressed } >= 2 || readZoom(zoom) > 1f
        if (active) {
            // Zoom stays within 1 to 6, so 4 times a pinch factor of 2 gives 6.
            val newZoom = (readZoom(zoom) * ev.calculateZoom()).coerceIn(1f, 6f)
            writeZoom(zoom, newZoom)
            // Pan is clamped with the new zoom, so zooming out also pulls the offset back in
            // range.
            writePan(pan, clamp(boxSize, readPan(pan) + ev.calculatePan(), newZoom))
            // Consume every pointer that moved while transforming.
            ev.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (ev.changes.any { it.pressed })
    setZoom(zoom, pan, boxSize, readZoom(zoom)) // re-apply the current zoom once all pointers are up
}
