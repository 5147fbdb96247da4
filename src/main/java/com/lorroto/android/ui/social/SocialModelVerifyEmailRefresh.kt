package com.lorroto.android.ui.social

/** Refreshes the model once the e-mail code has been verified. */
internal suspend fun SocialModel.refreshAfterVerifyEmailCode() {
    // Failures from refresh are not caught here, so they reach the caller.
    refresh()
}
