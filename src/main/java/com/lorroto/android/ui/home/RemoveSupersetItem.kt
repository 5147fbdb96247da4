package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState

import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise

/** Removes an item from the block's superset in the draft. */
internal class RemoveSupersetItem(
    private val block: RoutineBlock,
    private val draft: MutableState<Routine?>,
) : (RoutineExercise) -> Unit {
    /**
     * The block is fixed per instance and only the item varies, so one instance serves a whole
     * block.
     */
    override fun invoke(item: RoutineExercise) = editDraft(draft, RemoveFromSuperset(block, item))
}
