/*
 * Routine transform that splits the block at a fixed index via RoutineEditing.splitting.
 */
package com.lorroto.android.ui.home

import com.lorroto.core.Routine
import com.lorroto.core.RoutineEditing

internal class SplitBlock(private val index: Int) : (Routine) -> Routine {
    override fun invoke(it: Routine): Routine = RoutineEditing.splitting(it, index)
}
