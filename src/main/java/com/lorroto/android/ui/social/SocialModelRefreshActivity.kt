package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialActivity

/**
 * Fetch the activity list; returns `null` on failure instead of
 * throwing.
 */
suspend fun SocialModel.fetchActivitiesOrNull(): List<SocialActivity>? {
    return try {
        service.activity()
    } catch (_: Throwable) {
        // Null marks failure; an empty list is a successful result with no entries.
        null
    }
}
