package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialUser

/** Persist the chosen body gender and return the updated user, or null if the call failed. */
internal suspend fun SocialModel.syncBodyGenderUser(gender: String): SocialUser? = runCatching {
    // runCatching also catches CancellationException, so a cancelled call returns null too.
    service.setBodyGender(gender)
}.getOrNull()
