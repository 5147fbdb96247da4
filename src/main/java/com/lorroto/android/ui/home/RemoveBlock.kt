/*
 * Routine transform that removes the block at a fixed index via RoutineEditing.
 */
package com.lorroto.android.ui.home

import com.lorroto.core.Routine
import com.lorroto.core.RoutineEditing

internal class RemoveBlock(private val index: Int) : (Routine) -> Routine {
    override fun invoke(p0: Routine): Routine = RoutineEditing.removingBlock(p0, index)
}
