package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * A finished workout with its blocks, rest logs, block visits and heart-rate samples.
 */
@Serializable
data class CompletedWorkout(
    @Required @Serializable(with = UuidStringSerializer::class) val id: String = newUuid(),
    val routineId: @Serializable(with = UuidStringSerializer::class) String? = null,
    val name: String,
    val startedAt: @Serializable(with = IsoInstantSerializer::class) Instant,
    val endedAt: @Serializable(with = IsoInstantSerializer::class) Instant,
    val blocks: List<SessionBlock>,
    @Required val restLogs: List<RestLog> = emptyList(),
    @Required val visits: List<BlockVisit> = emptyList(),
    @Required val heartRate: List<HeartRateSample> = emptyList(),
    val notes: String? = null,
    @Required val source: WorkoutSource = WorkoutSource.LORROTO,
    /** Active calories; null when unknown. */
    val activeCalories: Double? = null,
    /** Whether [activeCalories] is an estimate. */
    val activeCaloriesEstimated: Boolean? = null,
) {
    /** Duration in seconds. */
    val duration: Double get() = secondsBetween(startedAt, endedAt)

    /**
     * Rebuilt on every access.
     */
    val exercises: List<SessionExercise> get() = blocks.flatMap { it.exercises }

    /**
     * Every set that is not a warmup counts, whatever its completion state.
     */
    val workingSetCount: Int
        get() = exercises.sumOf { ex -> ex.sets.count { it.type != SetType.WARMUP } }

    /**
     * Total load moved, Σ effectiveLoad(weight)·reps over every set.
     * Warmups count too (they were real weight lifted). Needs the exercise
     * library to resolve loadKind; exercises it doesn't know are skipped.
     */
    fun volume(library: (String) -> Exercise?): Double = exercises.sumOf { ex ->
        val exercise = library(ex.exerciseId) ?: return@sumOf 0.0
        // A missing weight or rep count is treated as zero, so that set adds nothing.
        ex.sets.sumOf { s ->
            LoadDisplay.effectiveLoad(s.actual.weight ?: 0.0, exercise.loadKind, exercise.isUnilateral) *
                (s.actual.reps ?: 0)
        }
    }

    /**
     * Integer division truncates, so samples of 120 and 121 bpm average to 120. An empty list
     * returns null instead of dividing by zero.
     */
    val averageHeartRate: Int? get() = if (heartRate.isEmpty()) null else heartRate.sumOf { it.bpm } / heartRate.size
    val maxHeartRate: Int? get() = heartRate.maxOfOrNull { it.bpm }

    /** All sets of exercise [of] within this completed session.
     *  Null if the exercise wasn't done. */
    fun performance(of: String): PreviousPerformance? {
        // Repeated entries of one exercise are merged in block order.
        val sets = exercises.filter { it.exerciseId == of }.flatMap { it.sets }
        if (sets.isEmpty()) return null
        return PreviousPerformance(sets.map { PreviousPerformance.PerformedSet(it.type, it.actual) })
    }

    /**
     * The interval-chart markers, derived from block completion: one per
     * block with a completed set, at the last visit into it no later than its
     * first completed set (or at that set's time when there is no such visit).
     */
    val blockMarkers: List<BlockMarker>
        get() = blocks.mapNotNull { block ->
            val firstDone = block.allSets.mapNotNull { it.completedAt }.minOrNull()
                ?: return@mapNotNull null
            // A block with completed sets but no exercises gets no marker.
            val lead = block.exercises.firstOrNull() ?: return@mapNotNull null
            // Takes the last matching visit in list order, not the one with the greatest
            // timestamp. Visits after the first completed set are ignored.
            val visit = visits.lastOrNull { it.blockId == block.id && it.at <= firstDone }
            // Offset is in seconds from startedAt.
            BlockMarker(secondsBetween(startedAt, visit?.at ?: firstDone), lead.exerciseId)
        }

    data class BlockMarker(val offset: Double, val exerciseId: String)
}
