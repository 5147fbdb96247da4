package com.lorroto.android.ui.social

import com.lorroto.core.social.FeedItem

/**
 * Every in-range index yields null, so items carry no distinct content type.
 */
class IndexedItemContentType(private val items: List<FeedItem>) : (Int) -> String? {
    // No content type is assigned; the item is still read so an out-of-range index fails here.
    override fun invoke(i: Int): String? {
        items[i]
        return null
    }
}
