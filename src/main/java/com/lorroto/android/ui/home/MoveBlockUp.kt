package com.lorroto.android.ui.home

import com.lorroto.core.Routine
import com.lorroto.core.RoutineEditing

/** Moves the block one position up. */
internal class MoveBlockUp(private val index: Int) : (Routine) -> Routine {
    /**
     * Offset -1 moves toward index 0, using the index captured at construction.
     */
    override fun invoke(it: Routine): Routine = RoutineEditing.movingBlock(it, index, -1)
}
