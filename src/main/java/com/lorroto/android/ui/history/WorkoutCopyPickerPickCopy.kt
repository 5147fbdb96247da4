/*
 * Click action for a past-workout row that copies the held workout to start and hands the copy to
 * onPick.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryEditing
import java.time.Instant

internal class WorkoutCopyPickerPickCopy(
    private val onPick: (CompletedWorkout) -> Unit,
    private val workout: CompletedWorkout,
    private val start: Instant
) : () -> Unit {
    override fun invoke() {
        onPick(HistoryEditing.copy(workout, start))
    }
}
