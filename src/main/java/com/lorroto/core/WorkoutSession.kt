/*
 * Holds the full serializable state of one workout session: its blocks, the block in progress, the
 * current phase, block visits, rest logs and heart-rate samples. The revision and updatedAt fields
 * travel with that state.
 */
package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields carrying a default can be absent from serialized input and then decode to that default.
 * Ids and timestamps go through their own string serializers.
 */
@Serializable
data class WorkoutSession(
    @Serializable(UuidStringSerializer::class) val id: String,
    @Serializable(UuidStringSerializer::class) val routineId: String? = null,
    val name: String,
    @Serializable(IsoInstantSerializer::class) val startedAt: Instant,
    val blocks: List<SessionBlock>,
    @Serializable(UuidStringSerializer::class) val currentBlockId: String? = null,
    @Serializable(WorkoutPhaseSerializer::class) val phase: WorkoutPhase,
    val upNext: UpNextPrompt? = null,
    val askUpNextAfterRest: Boolean? = null,
    val easeIn: EaseInPlan? = null,
    val visits: List<BlockVisit>,
    val restLogs: List<RestLog>,
    val heartRate: List<HeartRateSample>,
    val activeCalories: Double? = null,
    val notes: String? = null,
    val revision: Int,
    @Serializable(IsoInstantSerializer::class) val updatedAt: Instant,
) {
    companion object {
        /**
         * Starts the session in the Lifting phase on the first block, with one visit opened at
         * startedAt. With empty blocks, currentBlockId is null and visits is empty. Revision
         * starts at 0.
         */
        fun create(
            name: String,
            startedAt: Instant,
            blocks: List<SessionBlock>,
            routineId: String? = null,
            id: String = newUuid(),
        ): WorkoutSession = WorkoutSession(
            id = id,
            routineId = routineId,
            name = name,
            startedAt = startedAt,
            blocks = blocks,
            currentBlockId = blocks.firstOrNull()?.id,
            phase = WorkoutPhase.Lifting,
            visits = blocks.firstOrNull()?.let { listOf(BlockVisit(it.id, startedAt)) } ?: emptyList(),
            restLogs = emptyList(),
            heartRate = emptyList(),
            revision = 0,
            updatedAt = startedAt,
        )
    }
}
