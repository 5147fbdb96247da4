package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialUser

/** Fetches the current user's reactions, null on any failure. */
internal suspend fun SocialModel.fetchReactions(): Map<String, List<SocialUser>>? =
    runCatching { service.myReactions() }.getOrNull()
