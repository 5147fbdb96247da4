/*
 * Adapts saveRoutineEditor into a no-argument callback, binding the model, dismiss callback, draft
 * state and nameTaken flag so the dialog can invoke it directly.
 */
package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState

import com.lorroto.android.AppModel
import com.lorroto.core.Routine

/** Save action of the routine editor dialog. */
internal class SaveDialogAction(
    private val model: AppModel,
    private val onDismiss: () -> Unit,
    private val draft: MutableState<Routine?>,
    private val nameTaken: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = saveRoutineEditor(model, onDismiss, draft, nameTaken)
}
