package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser

/** Saves profile edits for the current account. */
internal suspend fun SocialService.saveProfileUser(
    username: String,
    displayName: String,
    avatar: ByteArray?,
    gender: String?,
    keepAvatar: Boolean
): SocialUser = updateProfile(username, displayName, avatar, gender, keepAvatar)
