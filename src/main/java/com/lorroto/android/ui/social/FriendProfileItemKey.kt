package com.lorroto.android.ui.social

/** items 的 key lambda：按下标取出条目交给 [key]。 */
class FriendProfileItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; key may still return null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
