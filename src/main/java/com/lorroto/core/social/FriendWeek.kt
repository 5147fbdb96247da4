package com.lorroto.core.social

import java.time.Instant

/**
 * A friend with a small stats snapshot.
 */
data class FriendWeek(
    val user: SocialUser,
    val workoutsThisWeek: Int,
    val minutesThisWeek: Int,
    val lastWorkoutAt: Instant?,
    val canNudge: Boolean,
    val nudgedToday: Boolean,
) {
    /**
     * Identity comes from the wrapped user, so two snapshots of one friend share an id.
     */
    val id: String get() = user.id
}
