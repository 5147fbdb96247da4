package com.lorroto.android.ui.home

/** Item key for `itemsIndexed`, computed from the index and the item. */
class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The key may depend on position as well as item; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
