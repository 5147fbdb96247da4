package com.lorroto.android.ui.social

/** items 的默认 lambda：对任意条目都返回 null。 */
object FriendProfileNullKey : (Any?) -> Any? {
    /**
     * A null result gives every item no custom key or type.
     */
    override fun invoke(item: Any?): Any? = null
}
