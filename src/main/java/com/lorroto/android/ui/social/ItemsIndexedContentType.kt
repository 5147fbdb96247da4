/*
 * Gives every item in the list a null content type; an out-of-range index still throws.
 */
package com.lorroto.android.ui.social

internal class ItemsIndexedContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
