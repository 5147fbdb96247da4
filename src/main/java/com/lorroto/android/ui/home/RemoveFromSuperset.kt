/*
 * Routine transform that takes one exercise out of a superset block, passing only the block id and
 * exercise id to RoutineEditing.removingFromSuperset.
 */
package com.lorroto.android.ui.home

import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineEditing
import com.lorroto.core.RoutineExercise

internal class RemoveFromSuperset(private val block: RoutineBlock, private val item: RoutineExercise) : (Routine) -> Routine {
    override fun invoke(p0: Routine): Routine = RoutineEditing.removingFromSuperset(p0, block.id, item.id)
}
