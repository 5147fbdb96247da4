/*
 * Maps an exercise from a past workout session to its display name by looking up its exercise id
 * in the app model.
 */
package com.lorroto.android.ui.history

import com.lorroto.android.AppModel
import com.lorroto.core.SessionExercise

internal class WorkoutCopyPickerSessionExerciseName(private val model: AppModel) :
    (SessionExercise) -> CharSequence {
    override fun invoke(it: SessionExercise): CharSequence = model.name(it.exerciseId)
}
