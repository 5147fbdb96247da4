/*
 * Adapts an index-and-block key function to take only an index, reading items[index].
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.RoutineBlock

private class ItemKeyFunction(val key: (Int, RoutineBlock) -> Any, val items: List<RoutineBlock>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
