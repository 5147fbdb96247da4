package com.lorroto.core

import java.time.Instant

import kotlinx.serialization.Serializable

/**
 * One circuit-block visit inside an active session.
 *
 * Carries only the `blockId` and a timestamp, with no weight value.
 */
@Serializable
data class BlockVisit(
    @Serializable(with = UuidStringSerializer::class) val blockId: String,
    @Serializable(with = IsoInstantSerializer::class) val at: Instant,
)
