package com.lorroto.core.social

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Builds and normalises friend-invite links. */
object FriendInvite {
    fun url(username: String): String = "https://app.example/u/$username"

    /** Extracts a valid username from a friend-invite link (or the custom `lorroto://u/<name>` scheme);
     *  null if it isn't a plain username link. Strict: no userinfo/port, valid handle. */
    fun username(from: String): String? {
        // Unparseable input returns null instead of throwing.
        val uri = try { URI(from) } catch (e: URISyntaxException) { return null }
        // Reject userinfo and explicit ports.
        if (uri.rawUserInfo != null || uri.port != -1) return null
        val path = uri.path ?: return null
        val name = when {
            uri.scheme?.lowercase(Locale.ROOT) == "https" && uri.host?.lowercase(Locale.ROOT) == "app.example" ->
                if (path.startsWith("/u/")) path.drop(3) else return null
            uri.scheme?.lowercase(Locale.ROOT) == "lorroto" && uri.host?.lowercase(Locale.ROOT) == "u" ->
                if (path.startsWith("/")) path.drop(1) else return null
            else -> return null
        }
        // Lowercasing before validation makes mixed-case links resolve to the same handle.
        val lower = name.lowercase(Locale.ROOT)
        return if (SocialRules.isValidUsername(lower)) lower else null
    }
}
