package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/** A reusable routine made of blocks. */
@Serializable
data class Routine(
    @Serializable(with = UuidStringSerializer::class) val id: String = newUuid(),
    val name: String,
    val notes: String? = null,
    val blocks: List<RoutineBlock>,
    /** Optional grouping key. */
    val folder: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val createdAt: Instant = Instant.now(),
    @Serializable(with = IsoInstantSerializer::class) val updatedAt: Instant = Instant.now(),
) {
    val exerciseIds: List<String> get() = blocks.flatMap { block -> block.exercises.map { it.exerciseId } }

    /**
     * Returns a copy of this routine with `addedAt = at` stamped on every exercise whose
     * exerciseId wasn't present in [comparedTo]; exercises already present keep their values.
     */
    fun stampingAdded(comparedTo: Routine?, at: Instant = Instant.now()): Routine {
        // A null comparedTo yields an empty set, so every exercise gets stamped.
        val oldIds = (comparedTo?.exerciseIds ?: emptyList()).toSet()
        // Only blocks is replaced, so the routine's own updatedAt keeps its old value.
        return copy(
            blocks = blocks.map { block ->
                block.copy(
                    exercises = block.exercises.map { ex ->
                        if (ex.exerciseId !in oldIds) ex.copy(addedAt = at) else ex
                    }
                )
            }
        )
    }

    // Derived summaries: total set count and estimated duration (45 per set plus rests).
    val setCount: Int get() = blocks.sumOf { b -> b.exercises.sumOf { it.sets.size } }
    val estimatedDuration: Double get() = blocks.sumOf { b ->
        val sets = b.exercises.sumOf { it.sets.size }
        // Rest counts once per set, including the last; 3 sets with rest(i) = 60 adds 180.
        val rests = b.exercises.indices.sumOf { i -> b.exercises[i].sets.size * b.rest(i) }
        // E.g. 3 sets with 180 of rests gives 3 * 45.0 + 180 = 315.0.
        sets * 45.0 + rests
    }
}
