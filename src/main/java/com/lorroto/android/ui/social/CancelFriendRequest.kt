/*
 * Suspending SocialModel extension that hands a friend request straight to cancel.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendRequest

private suspend fun SocialModel.cancelFriendRequest(
    request: FriendRequest,
) {
    cancel(request)
}
