package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendRequest
import com.lorroto.core.social.SocialService

/** Accepts or declines a friend request. */
internal suspend fun SocialService.respondTo(request: FriendRequest, accept: Boolean) {
    // Only the request id is sent, and failures reach the caller uncaught.
    respond(request.id, accept)
}
