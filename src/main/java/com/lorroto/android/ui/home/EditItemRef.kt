package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState

import com.lorroto.core.Routine
import com.lorroto.core.RoutineExercise

/** Applies a change to one exercise item in the draft. */
internal class EditItemRef(private val draft: MutableState<Routine?>) : (String, (RoutineExercise) -> RoutineExercise) -> Unit {
    /**
     * p1 selects the item for editItem, and p2 maps that item to its replacement.
     */
    override fun invoke(p1: String, p2: (RoutineExercise) -> RoutineExercise) = editItem(draft, p1, p2)
}
