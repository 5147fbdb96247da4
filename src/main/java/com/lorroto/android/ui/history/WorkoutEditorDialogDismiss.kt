/*
 * Dismiss action for the workout editor dialog that passes its changed flag, onDismiss and
 * discard-confirm state to workoutEditorDialogClose.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableState

internal class WorkoutEditorDialogDismiss(
    private val changed: Boolean,
    private val onDismiss: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        workoutEditorDialogClose(changed, onDismiss, confirmDiscard)
    }
}
