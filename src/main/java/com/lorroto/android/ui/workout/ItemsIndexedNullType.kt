/*
 * Returns null for any index of the list.
 */
package com.lorroto.android.ui.workout

class ItemsIndexedNullType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here.
        items[index]
        return null
    }
}
