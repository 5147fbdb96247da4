package com.lorroto.android.ui.home

/** Content type for `itemsIndexed`; always null. */
class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Read only for the bounds check, so an out-of-range index still throws.
        items[i]
        return null
    }
}
