/*
 * Performs a LongPress haptic for every emission it collects from an Int flow; the emitted number
 * is not read.
 */
package com.lorroto.android.ui.workout

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

class HapticLongPressCollector(
    private val haptics: HapticFeedback
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
