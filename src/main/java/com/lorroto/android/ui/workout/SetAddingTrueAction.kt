/*
 * Sets the shared Boolean state to true on every call; repeats change nothing.
 */
package com.lorroto.android.ui.workout

import androidx.compose.runtime.MutableState

class SetAddingTrueAction(
    private val adding: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        adding.value = true
    }
}
