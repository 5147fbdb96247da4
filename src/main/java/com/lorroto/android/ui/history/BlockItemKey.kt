/*
 * Adapts a per-block key function to an index-based key lookup over a fixed block list.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.SessionBlock

class BlockItemKey(
    private val key: (Int, SessionBlock) -> Any,
    private val items: List<SessionBlock>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
