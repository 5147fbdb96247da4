/*
 * Turns a long-press drag on a routine card into live reordering of the shared order list. Drag
 * start marks the routine as dragged, drag end and drag cancel clear that state, and each move
 * adds vertical offset and swaps the routine with a neighbour using measured card heights.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.lorroto.core.Routine

/**
 * Removing first means a move down to from + 1 lands the item just after its old neighbour.
 */
private fun SnapshotStateList<Routine>.moveRoutine(from: Int, to: Int) {
  add(to, removeAt(from))
}

internal fun reorderRoutineDragHandler(
  routine: Routine,
  haptics: HapticFeedback,
  dragging: MutableState<String?>,
  dragOffset: MutableFloatState,
  order: SnapshotStateList<Routine>,
  heights: SnapshotStateMap<String, Int>,
): PointerInputEventHandler = PointerInputEventHandler {
  detectDragGestures({
    val draggingId = routine.id
    val zero = 0.0f
    dragging.value = draggingId
    dragOffset.floatValue = zero
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
  }, {
    dragging.value = null
    dragOffset.floatValue = 0.0f
  }, {
    dragging.value = null
    dragOffset.floatValue = 0.0f
  }) { change, dragAmount ->
    change.consume()
    dragOffset.floatValue += dragAmount.y
    val index = order.indexOfFirst { it.id == routine.id }
    val next = index + 1
    val below = order.getOrNull(next)
    val above = order.getOrNull(index - 1)

    // Swap with a neighbour once dragged past half of its height
    if (below != null) {
      // A neighbour with no measured height counts as zero, so any drag toward it swaps.
      val threshold = heights[below.id] ?: 0
      if (dragOffset.floatValue > threshold / 2f) {
        order.moveRoutine(from = index, to = next)

        val belowH = heights[below.id] ?: 0
        // Rebasing by the neighbour's height keeps the card under the finger: with a 120 px card,
        // an offset of 61 becomes -59.
        dragOffset.floatValue -= belowH

        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        // Returning skips the upward check for this event.
        return@detectDragGestures
      }
    }

    if (above != null) {
      val threshold = heights[above.id] ?: 0
      if (dragOffset.floatValue < -threshold / 2f) {
        order.moveRoutine(from = index, to = index - 1)
        val currentTopH = heights[above.id] ?: 0
        // Same as the downward case: an offset of -61 past a 120 px card becomes 59.
        dragOffset.floatValue += currentTopH
        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
      }
    }
  }
}
