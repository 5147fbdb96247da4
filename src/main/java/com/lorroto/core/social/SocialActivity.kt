/*
 * Holds one activity item sent by another user, with its kind and an optional workout id.
 */
package com.lorroto.core.social

import java.time.Instant

// Models

data class SocialActivity(
    val id: String,
    val kind: Kind,
    val from: SocialUser,
    val workoutId: String? = null,
    val createdAt: Instant,
) {
    enum class Kind(val rawValue: String) {
        NUDGE("nudge"),
        FRIEND_ACCEPTED("friendAccepted"),
        REACTION("highFive");

        companion object {
            /**
             * Matches the raw string exactly and is case-sensitive, so unknown strings give null;
             * for example "highFive" gives REACTION.
             */
            fun of(raw: String): Kind? = entries.firstOrNull { it.rawValue == raw }
        }
    }
}
