package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService

/**
 * Delete the user's social-service account.
 *
 * Errors propagate to the caller.
 */
suspend fun SocialService.deleteAccountAndWait() {
    // Suspends until deleteAccount returns, so callers can sequence follow-up work afterward.
    deleteAccount()
}
