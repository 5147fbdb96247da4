/*
 * Marks an exercise for replacement by storing both its item id and its exerciseId in the shared
 * replacing state.
 */
package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState

import com.lorroto.core.RoutineExercise

/** Records the exercise that is being replaced. */
internal class ReplaceTargetSetter(private val replacing: MutableState<ReplaceTarget?>) : (RoutineExercise) -> Unit {
    override fun invoke(it: RoutineExercise) {
        replacing.value = ReplaceTarget(it.id, it.exerciseId)
    }
}
