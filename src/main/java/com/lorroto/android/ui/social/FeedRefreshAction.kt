/*
 * Suspend action that refreshes the social model and ignores the coroutine scope it receives.
 */
package com.lorroto.android.ui.social

import kotlinx.coroutines.CoroutineScope

private class FeedRefreshAction(private val social: SocialModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        social.refresh()
    }
}
