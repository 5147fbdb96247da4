/*
 * Maps a routine exercise to its display name by looking up its exercise id in the app model.
 */
package com.lorroto.android.ui.history

import com.lorroto.android.AppModel
import com.lorroto.core.RoutineExercise

internal class WorkoutCopyPickerExerciseName(private val model: AppModel) :
    (RoutineExercise) -> CharSequence {
    override fun invoke(it: RoutineExercise): CharSequence = model.name(it.exerciseId)
}
