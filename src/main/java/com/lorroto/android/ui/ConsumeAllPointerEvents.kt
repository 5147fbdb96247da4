package com.lorroto.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes all pointer events for the splash duration, so taps cannot reach the
 * content beneath the splash or skip the animation.
 */
internal object ConsumeAllPointerEvents : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Never exits by itself; it runs until its coroutine is cancelled, so taps stay
            // blocked for as long as the handler is installed.
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            }
        }
    }
}
