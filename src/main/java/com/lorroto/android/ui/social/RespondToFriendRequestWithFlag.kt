/*
 * Suspending SocialModel extension that calls respond on the request with true.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendRequest

private suspend fun SocialModel.respondToFriendRequestWithFlag(
    request: FriendRequest,
) {
    respond(request, true)
}
