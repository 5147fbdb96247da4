package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser

/** Removes a friend by their user. */
internal suspend fun SocialService.removeFriendOf(user: SocialUser) {
    // Only the user's id is sent, and any failure reaches the caller uncaught.
    removeFriend(user.id)
}
