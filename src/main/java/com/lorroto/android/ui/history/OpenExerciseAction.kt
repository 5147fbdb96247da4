/*
 * Click handler that first runs onDismiss, then opens the detail route for this exercise's
 * exerciseId, not its session id.
 */
package com.lorroto.android.ui.history

import com.lorroto.android.ui.ExerciseDetailRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.core.SessionExercise

internal class OpenExerciseAction(
    private val onDismiss: () -> Unit,
    private val nav: Navigator,
    private val exercise: SessionExercise,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        nav.open(ExerciseDetailRoute(exercise.exerciseId))
    }
}
