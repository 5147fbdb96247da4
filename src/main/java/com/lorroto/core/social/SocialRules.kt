package com.lorroto.core.social

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.WorkoutSource
import com.lorroto.core.secondsBetween
import java.time.Instant
import java.time.ZoneId

/** Pure rules for the social features. */
object SocialRules {
    const val NUDGE_AFTER_DAYS = 3

    private val allowed = Regex("[a-z0-9._]{3,20}")

    /** A valid username matches the allowed pattern, with no leading/trailing period. */
    fun isValidUsername(name: String): Boolean =
        name.matches(allowed) && !name.startsWith('.') && !name.endsWith('.')

    /** Usernames are stored lowercase, without any `@`. */
    fun normalizedUsername(name: String): String =
        name.trim().lowercase().replace("@", "")

    /**
     * A friend gets a nudge only if they haven't worked out in ``NUDGE_AFTER_DAYS`` or more, and the
     * sender hasn't already nudged them today.
     */
    fun canNudge(lastWorkoutAt: Instant?, lastNudgeAt: Instant?, now: Instant, zone: ZoneId): Boolean {
        val nudgedToday = lastNudgeAt?.let { it.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate() }
            ?: false
        if (nudgedToday) return false

        lastWorkoutAt?.let {
            if (it.secondsBetween(now) < NUDGE_AFTER_DAYS * 86_400.0) return false
        }
        return true
    }

    /**
     * A workout is published when it was finished in Lorroto after the user signed in — older workouts
     * aren't backfilled.
     */
    fun shouldShare(workout: CompletedWorkout, signedInAt: Instant): Boolean =
        workout.source == WorkoutSource.LORROTO && workout.endedAt >= signedInAt
}
