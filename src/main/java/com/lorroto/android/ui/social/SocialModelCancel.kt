package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendRequest
import com.lorroto.core.social.SocialService

/**
 * Cancel an outgoing friend request.
 *
 * Forwards the request's id to the service. Errors propagate to the
 * caller.
 */
suspend fun SocialService.cancelFriendRequest(request: FriendRequest) {
    // Only the request id is sent; no local state changes here.
    cancelRequest(request.id)
}
