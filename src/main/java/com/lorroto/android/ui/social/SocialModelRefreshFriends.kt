package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendWeek

/** Fetches the friends list, null on any failure. */
internal suspend fun SocialModel.fetchFriends(): List<FriendWeek>? =
    runCatching { service.friends() }.getOrNull()
