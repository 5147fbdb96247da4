package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser

/**
 * Block a user.
 *
 * Forwards the user's id to the service. Errors propagate to the caller.
 */
suspend fun SocialService.blockUser(user: SocialUser) {
    // Only the id reaches the service; other user fields are not read.
    block(user.id)
}
