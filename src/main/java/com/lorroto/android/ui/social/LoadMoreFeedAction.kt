package com.lorroto.android.ui.social

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the next page of the feed.
 */
private class LoadMoreFeedAction(private val social: SocialModel) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; loadMoreFeed runs in the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        social.loadMoreFeed()
    }
}
