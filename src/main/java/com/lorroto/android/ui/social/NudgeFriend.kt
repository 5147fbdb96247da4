/*
 * Nudges a friend, waits 300 ms, then sets sending to false; if nudge throws, the flag is left
 * unchanged.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState

import com.lorroto.core.social.FriendWeek

import kotlinx.coroutines.delay

private suspend fun SocialModel.nudgeFriend(
    friend: FriendWeek,
    sending: MutableState<Boolean>,
) {
    nudge(friend)
    delay(300)
    sending.value = false
}
