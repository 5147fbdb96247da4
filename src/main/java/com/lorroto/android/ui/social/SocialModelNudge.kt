package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendWeek
import com.lorroto.core.social.SocialService

/**
 * Nudge a friend.
 *
 * Forwards the friend's id to the service. Errors propagate to the
 * caller.
 */
suspend fun SocialService.nudgeFriend(friend: FriendWeek) {
    // Only the friend's id is forwarded; other fields are not read here.
    nudge(friend.id)
}
