/*
 * Renders one muscle pill of a lazy list by index, with its weight from the muscle map and its set
 * count for the workout. It shows as selected when it equals the shared selected muscle, and
 * clicking stores it there.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorroto.android.AppModel
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Muscle

class MuscleItemContent(
    private val items: List<Muscle>,
    private val muscles: Map<Muscle, Double>,
    private val selectedDelegate: MutableState<Muscle?>,
    private val workout: CompletedWorkout,
    private val model: AppModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val muscle = items[i]
        // A muscle missing from the map shows weight 0.0 instead of failing.
        val weight = muscles[muscle] ?: 0.0
        MusclePill(
            label = muscle.displayName,
            muscle = muscle,
            weight = weight,
            setCount = setCount(workout, model, muscle),
            isSelected = selectedDelegate.value == muscle,
            onClick = remember(selectedDelegate, muscle) { SelectMuscleAction(muscle, selectedDelegate) },
        )
    }
}
