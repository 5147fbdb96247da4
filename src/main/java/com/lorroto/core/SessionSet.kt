package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * A single set inside an exercise: its target, the logged [actual] values,
 * an optional [previous] target, and when it was completed, if it was.
 */
@Serializable
public data class SessionSet(
    @Required @Serializable(with = UuidStringSerializer::class) val id: String = newUuid(),
    val type: SetType,
    val target: SetTarget,
    @Required val actual: SetTarget = target,
    val previous: SetTarget? = null,
    @Serializable(with = IsoInstantSerializer::class) val completedAt: Instant? = null,
) {
    /**
     * Completion depends only on completedAt; actual values, which default to target, never mark a
     * set as completed.
     */
    public val isCompleted: Boolean get() = completedAt != null
}
