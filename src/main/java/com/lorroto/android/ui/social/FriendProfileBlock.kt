/*
 * Blocks the friend shown on the profile page by passing the FriendWeek's user to block.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendWeek

/** 拉黑该好友。 */
private suspend fun SocialModel.blockFriendProfile(f: FriendWeek) {
    block(f.user)
}
