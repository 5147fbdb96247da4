/*
 * Ends the friendship shown on the profile page by passing the FriendWeek's user to removeFriend.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendWeek

/** 解除与该好友的关系。 */
private suspend fun SocialModel.removeFriendProfile(f: FriendWeek) {
    removeFriend(f.user)
}
