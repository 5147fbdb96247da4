/*
 * Calls vibrateRestOver with the held context once per emitted value, ignoring the value itself.
 */
package com.lorroto.android.ui.workout

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

class RestOverVibrationCollector(
    private val context: Context
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        vibrateRestOver(context)
    }
}
