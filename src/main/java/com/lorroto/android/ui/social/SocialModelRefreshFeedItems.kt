package com.lorroto.android.ui.social

import com.lorroto.core.social.FeedItem
import com.lorroto.core.social.SocialService

/** Fetches the feed, passing null as the feed argument. */
internal suspend fun SocialService.fetchFeedItems(): List<FeedItem> = feed(null)
