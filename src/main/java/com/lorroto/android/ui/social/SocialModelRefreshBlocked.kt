package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialUser

/**
 * Fetch the blocked-user list; returns `null` on failure instead of
 * throwing.
 */
suspend fun SocialModel.fetchBlockedOrNull(): List<SocialUser>? {
    // Null signals failure, so an empty result stays distinguishable from an error.
    return try {
        service.blocked()
    } catch (_: Throwable) {
        // Failures are silent: the caller keeps its previous list.
        null
    }
}
