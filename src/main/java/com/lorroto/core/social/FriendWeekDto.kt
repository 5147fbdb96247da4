/*
 * Serializable wire form of a friend's weekly stats; lastWorkoutAt decodes through
 * ApiDateSerializer and is null when absent.
 */
package com.lorroto.core.social

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FriendWeekDto(
    val user: UserDto,
    val workoutsThisWeek: Int,
    val minutesThisWeek: Int,
    @Serializable(with = ApiDateSerializer::class) val lastWorkoutAt: Instant? = null,
    val canNudge: Boolean,
    val nudgedToday: Boolean,
)
