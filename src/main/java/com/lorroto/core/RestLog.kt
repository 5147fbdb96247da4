/*
 * Defines a serializable record of one timed rest, whose identifier and instants are written as
 * strings through custom serializers.
 */
package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * As a data class, two logs are equal only when all six fields match.
 */
@Serializable
data class RestLog(
    @Serializable(with = UuidStringSerializer::class) val blockId: String,
    @Serializable(with = IsoInstantSerializer::class) val startedAt: Instant,
    @Serializable(with = IsoInstantSerializer::class) val endedAt: Instant,
    val plannedSeconds: Int,
    val adjustedSeconds: Int,
    val skipped: Boolean,
)
