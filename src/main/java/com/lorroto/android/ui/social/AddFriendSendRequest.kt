/*
 * Sends a friend request using the user's username, then hands sendRequest's result and the sent
 * state to setAddFriendDialogSent.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import com.lorroto.core.social.SocialUser

private suspend fun SocialModel.sendFriendRequest(
    user: SocialUser,
    sent: MutableState<Boolean>,
) {
    setAddFriendDialogSent(sent, sendRequest(user.username))
}
