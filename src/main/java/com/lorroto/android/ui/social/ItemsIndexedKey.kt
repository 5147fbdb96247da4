/*
 * Wraps a key function of index and item, so a lazy list can call it with the index alone.
 */
package com.lorroto.android.ui.social

internal class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any =
        key(index, items[index])
}
