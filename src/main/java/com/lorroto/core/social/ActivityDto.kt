/*
 * Serializable activity record; createdAt is parsed leniently by ApiDateSerializer and truncated
 * to milliseconds.
 */
package com.lorroto.core.social

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ActivityDto(
    val id: String,
    val kind: String,
    val from: UserDto,
    val workoutId: String? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
)
