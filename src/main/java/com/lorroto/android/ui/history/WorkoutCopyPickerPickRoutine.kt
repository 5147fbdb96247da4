/*
 * Click action for a routine row that builds a new workout from the routine at start and hands it
 * to onPick.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryEditing
import com.lorroto.core.Routine
import java.time.Instant

internal class WorkoutCopyPickerPickRoutine(
    private val onPick: (CompletedWorkout) -> Unit,
    private val routine: Routine,
    private val start: Instant
) : () -> Unit {
    override fun invoke() {
        onPick(HistoryEditing.fromRoutine(routine, start))
    }
}
