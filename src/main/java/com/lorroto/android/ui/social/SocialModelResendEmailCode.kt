package com.lorroto.android.ui.social

import com.lorroto.core.social.EmailCodeChallenge
import com.lorroto.core.social.SocialService

/** Asks the service to send a fresh email code. */
internal suspend fun SocialService.resendEmailCodeChallenge(): EmailCodeChallenge = resendEmailCode()
