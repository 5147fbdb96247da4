/*
 * Sets refreshing to true around social.refresh(); if the refresh throws or is cancelled, the flag
 * stays true.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState

private suspend fun refreshFriendsList(
    social: SocialModel,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    social.refresh()
    refreshing.value = false
}
