/*
 * Adapts an (index, item) key function into an index-only lookup over items.
 */
package com.lorroto.android.ui.workout

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
