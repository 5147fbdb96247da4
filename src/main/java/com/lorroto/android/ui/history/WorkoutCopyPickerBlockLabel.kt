/*
 * Renders one routine block as its exercise names joined by " + ", so a block holding A and B
 * reads "A + B".
 */
package com.lorroto.android.ui.history

import com.lorroto.android.AppModel
import com.lorroto.core.RoutineBlock

internal class WorkoutCopyPickerBlockLabel(private val model: AppModel) : (RoutineBlock) -> CharSequence {
    override fun invoke(b: RoutineBlock): CharSequence =
        b.exercises.joinToString(separator = " + ", transform = WorkoutCopyPickerExerciseName(model))
}
