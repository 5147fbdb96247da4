/*
 * Builds a key for each list index by passing the index and its item to key.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FeedItem

class IndexedItemKey(private val key: (Int, FeedItem) -> Any, private val items: List<FeedItem>) :
    (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
