package com.lorroto.android.ui.social

import com.lorroto.core.social.FeedItem
import com.lorroto.core.social.SocialService
import java.time.Instant

/**
 * Pull the next page of feed entries older than `oldest`.
 *
 * The caller passes the oldest timestamp present in its current feed and
 * gets back the next page. Errors propagate to the caller.
 */
suspend fun SocialService.loadMoreFeedItems(oldest: Instant): List<FeedItem> =
    feed(oldest)
