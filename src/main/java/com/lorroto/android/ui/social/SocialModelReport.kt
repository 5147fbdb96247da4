package com.lorroto.android.ui.social

import com.lorroto.core.social.ReportReason
import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser

/** Reports a user for a workout with the given reason. */
internal suspend fun SocialService.reportUser(
    user: SocialUser,
    workoutId: String?,
    reason: ReportReason
) {
    // Only the reported user's id goes to the service, and failures propagate to the caller.
    report(user.id, workoutId, reason)
}
