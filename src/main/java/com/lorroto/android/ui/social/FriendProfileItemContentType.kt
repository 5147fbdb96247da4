/*
 * Maps a list index to its item's content type through the held function; an index outside 0 until
 * items.size makes items[index] throw.
 */
package com.lorroto.android.ui.social

/** items 的 contentType lambda：按下标取出条目交给 [contentType]。 */
class FriendProfileItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
