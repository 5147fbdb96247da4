/*
 * Per-category notification toggles, each on unless a caller passes false.
 */
package com.lorroto.core.social

data class NotificationSettings(
    val friendRequests: Boolean = true,
    val friendWorkouts: Boolean = true,
    val nudges: Boolean = true,
    val reactions: Boolean = true,
)
