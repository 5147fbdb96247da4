/*
 * Bundles the workout editor's save inputs into a no-argument callback, so one object can be
 * handed on as the save action. Invoking it forwards everything it captured to save, in
 * constructor order.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.lorroto.core.CompletedWorkout
import java.time.Instant

internal class WorkoutEditorSaveAction(
    private val focus: FocusManager,
    private val onSave: (CompletedWorkout) -> Unit,
    private val start: Instant,
    private val onDismiss: () -> Unit,
    private val draft: MutableState<CompletedWorkout>,
    private val originalStartMillis: MutableLongState,
    private val minutes: MutableIntState,
) : () -> Unit {
    /**
     * The three mutable states are passed as holders rather than read here, so save sees their
     * values at call time, not at construction.
     */
    override fun invoke() = save(focus, onSave, start, onDismiss, draft, originalStartMillis, minutes)
}
