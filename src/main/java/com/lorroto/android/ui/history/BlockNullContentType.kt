package com.lorroto.android.ui.history

import com.lorroto.core.SessionBlock

class BlockNullContentType(
    private val items: List<SessionBlock>,
) : (Int) -> Any? {
    /**
     * Returns null, yet still throws when i is out of range.
     */
    override fun invoke(i: Int): Any? {
        // The item is read, but blocks have no content type.
        items[i]
        return null
    }
}
