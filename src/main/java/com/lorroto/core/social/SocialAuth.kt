package com.lorroto.core.social

/**
 * Supplies the user's session token and the email sign-in flow.
 */
interface SocialAuth {
    /** The session token for API calls. */
    @Throws(SocialException::class)
    suspend fun accessToken(forceRefresh: Boolean = false): String?

    /** True when a session exists. */
    suspend fun isSignedIn(): Boolean

    // --- Email OTP flow ---------------------------------------------------

    /** Starts a sign-in for [email] and sends it a one-time code. */
    suspend fun startEmailSignIn(email: String): EmailCodeChallenge

    /** Submits [code] for the pending sign-in. */
    suspend fun verifyEmailCode(code: String)

    /** Re-sends the code for a pending sign-in. */
    suspend fun resendEmailCode(): EmailCodeChallenge

    /** Clears the session. */
    suspend fun signOut()
}
