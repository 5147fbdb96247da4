/*
 * Writes a chosen exercise's exerciseId into the shared details holder, replacing any earlier
 * value.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import com.lorroto.core.RoutineExercise

internal class DetailsSetter(
    private val details: MutableState<String?>,
) : (RoutineExercise) -> Unit {
    override fun invoke(it: RoutineExercise) {
        details.value = it.exerciseId
    }
}
