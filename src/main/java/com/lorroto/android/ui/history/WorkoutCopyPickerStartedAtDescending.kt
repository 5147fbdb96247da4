/*
 * Orders completed workouts newest first by swapping the operands to compareValues on startedAt.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.CompletedWorkout

class WorkoutCopyPickerStartedAtDescending : Comparator<CompletedWorkout> {
    override fun compare(o1: CompletedWorkout, o2: CompletedWorkout): Int {
        return compareValues(o2.startedAt, o1.startedAt)
    }
}
