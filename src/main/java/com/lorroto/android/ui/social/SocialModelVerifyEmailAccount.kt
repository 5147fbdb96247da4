package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.SocialService

/** Backend verify-email call; errors are not caught here. */
internal suspend fun verifyEmailAccount(
    service: SocialService,
    code: String,
): SocialAccount = service.verifyEmailCode(code)
