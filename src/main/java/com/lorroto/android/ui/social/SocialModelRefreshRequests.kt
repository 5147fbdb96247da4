package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendRequests

/** Fetches friend requests, null on any failure. */
internal suspend fun SocialModel.fetchRequests(): FriendRequests? =
    runCatching { service.requests() }.getOrNull()
