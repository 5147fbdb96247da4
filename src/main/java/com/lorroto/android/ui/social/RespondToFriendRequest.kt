/*
 * Suspending SocialModel extension that calls respond on the request with false.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendRequest

private suspend fun SocialModel.respondToFriendRequest(
    request: FriendRequest,
) {
    respond(request, false)
}
