/*
 * Holds one rest period for a block: its start and end instants, planned and adjusted seconds, and
 * whether it follows block completion.
 */
package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The class has no checks, so nothing here ties endsAt to startedAt plus either seconds count.
 */
@Serializable
data class RestTimer(
    @Serializable(with = UuidStringSerializer::class)
    val blockId: String,
    @Serializable(with = IsoInstantSerializer::class)
    val startedAt: Instant,
    @Serializable(with = IsoInstantSerializer::class)
    val endsAt: Instant,
    val plannedSeconds: Int,
    val adjustedSeconds: Int,
    val afterBlockCompleted: Boolean,
)
