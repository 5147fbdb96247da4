package com.lorroto.android.ui.social

/** Backend base URL and the scope requested for its access token. */
object SocialConfig {
    const val API_BASE_URL = "https://api.fitapp.example"
    /**
     * Requested as the token scope so the token targets this backend's API.
     */
    const val API_SCOPE = "api://00000000-0000-0000-0000-000000000000/access_as_user"
}
