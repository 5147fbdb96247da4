/*
 * Exposes email sign-in start as a SocialService extension returning its code challenge.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.EmailCodeChallenge
import com.lorroto.core.social.SocialService

internal suspend fun SocialService.emailSignInChallenge(email: String): EmailCodeChallenge =
    startEmailSignIn(email)
