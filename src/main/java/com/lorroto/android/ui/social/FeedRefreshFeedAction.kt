/*
 * Suspend action that refreshes the feed and sets a Compose state flag to true for the duration,
 * so the UI can show progress.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class FeedRefreshFeedAction(
    private val social: SocialModel,
    private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        refreshing.value = true
        social.refreshFeed()
        refreshing.value = false
    }
}
