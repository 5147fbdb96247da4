/*
 * Reports null for every index, though reading items[index] first throws on out-of-range ones.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.RoutineBlock

private class ItemTypeFunction(val items: List<RoutineBlock>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
