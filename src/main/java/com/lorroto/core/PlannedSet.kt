/*
 * Models one planned set: a serializable id, a set type and a target, with factory helpers for
 * warmup, weighted and timed sets.
 */
package com.lorroto.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class PlannedSet(
    @Required
    @Serializable(with = UuidStringSerializer::class)
    val id: String = newUuid(),
    @Required
    val type: SetType = SetType.NORMAL,
    val target: SetTarget,
) {
    companion object {
        fun warmup(weight: Double?, reps: Int?) = PlannedSet(type = SetType.WARMUP, target = SetTarget(weight = weight, reps = reps))
        fun normal(weight: Double?, reps: Int?) = PlannedSet(type = SetType.NORMAL, target = SetTarget(weight = weight, reps = reps))
        /**
         * Timed sets are typed NORMAL and give the target only a duration.
         */
        fun timed(seconds: Double) = PlannedSet(type = SetType.NORMAL, target = SetTarget(duration = seconds))
    }
}
