package com.lorroto.android.ui.home

import com.lorroto.core.RoutineEditing
import com.lorroto.core.RoutineExercise

/** Bound reference to `addingSet`: adds a set to an exercise. */
internal class EditorExerciseAddingSet(private val editing: RoutineEditing) : (RoutineExercise) -> RoutineExercise {
    /**
     * Returns whatever addingSet yields, using the editing instance captured at construction.
     */
    override fun invoke(it: RoutineExercise): RoutineExercise = editing.addingSet(it)
}
