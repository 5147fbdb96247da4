package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A running countdown for a timed set.
 */
@Serializable
data class TimedSetTimer(
    @Serializable(with = UuidStringSerializer::class) val setId: String,
    @Serializable(with = IsoInstantSerializer::class) val startedAt: Instant,
    @Serializable(with = IsoInstantSerializer::class) val endsAt: Instant,
)
