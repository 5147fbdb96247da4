/*
 * Converts workout snapshots between the serializable wire form and the domain WorkoutSnapshot, in
 * both directions. snapshot() decodes raw strings into enums and wrapped ids, while the
 * companion's of() encodes a domain snapshot back into raw strings for sending.
 */
package com.lorroto.core.social

import com.lorroto.core.Muscle
import com.lorroto.core.SetType
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reactedBy list travels under the JSON key "highFives", and both timestamps go through
 * ApiDateSerializer. The defaults let payloads that omit the optional fields still decode.
 */
@Serializable
public data class SnapshotDto(
    val id: String,
    val ownerId: String,
    val name: String,
    @Serializable(with = ApiDateSerializer::class) val startedAt: Instant,
    @Serializable(with = ApiDateSerializer::class) val endedAt: Instant,
    val hideWeights: Boolean = false,
    val volume: Double? = null,
    val exercises: List<ExerciseSummaryDto> = emptyList(),
    val muscles: Map<String, Double> = emptyMap(),
    @SerialName("highFives") val reactedBy: List<String>? = null,
    val reactions: Map<String, String>? = null,
) {
    /**
     * Tolerates unknown values instead of failing. A set type with no matching SetType rawValue
     * becomes NORMAL, and a muscle key with no matching Muscle is dropped. A reaction whose value
     * Reaction.of rejects is also dropped, and a null reactedBy or reactions becomes empty.
     */
    public fun snapshot(): WorkoutSnapshot =
        WorkoutSnapshot(
            id = id(id),
            ownerId = id(ownerId),
            name = name,
            startedAt = startedAt,
            endedAt = endedAt,
            exercises = exercises.map { ex ->
                WorkoutSnapshot.ExerciseSummary(
                    exerciseId = ex.exerciseId,
                    name = ex.name,
                    sets = ex.sets.map { s ->
                        WorkoutSnapshot.SetSummary(
                            type = SetType.entries.firstOrNull { it.rawValue == s.type } ?: SetType.NORMAL,
                            weight = s.weight,
                            reps = s.reps,
                            duration = s.duration,
                        )
                    },
                )
            },
            volume = volume,
            muscles = muscles.mapNotNull { (k, v) -> Muscle.entries.firstOrNull { it.rawValue == k }?.let { it to v } }.toMap(),
            hideWeights = hideWeights,
            reactedBy = (reactedBy ?: emptyList()).map { id(it) },
            reactions = (reactions ?: emptyMap())
                .mapNotNull { (k, v) -> Reaction.of(v)?.let { id(k) to it } }
                .toMap(),
        )

    public companion object {
        // Each enum is written back as its rawValue, the same string snapshot() matches on when
        // decoding.
        public fun of(s: WorkoutSnapshot): SnapshotDto {
            val exercises = s.exercises.map { ex ->
                ExerciseSummaryDto(
                    exerciseId = ex.exerciseId,
                    name = ex.name,
                    sets = ex.sets.map { set ->
                        SetSummaryDto(
                            type = set.type.rawValue,
                            weight = set.weight,
                            reps = set.reps,
                            duration = set.duration,
                        )
                    },
                )
            }
            // Nach Rohwert sortiert, damit die Reihenfolge deterministisch ist.
            val muscles: Map<String, Double> = s.muscles.entries
                .sortedBy { it.key.rawValue }
                .associate { it.key.rawValue to it.value }
            // reactedBy and reactions are not passed here, so the resulting DTO carries them as
            // null.
            return SnapshotDto(
                id = s.id,
                ownerId = s.ownerId,
                name = s.name,
                startedAt = s.startedAt,
                endedAt = s.endedAt,
                hideWeights = s.hideWeights,
                volume = s.volume,
                exercises = exercises,
                muscles = muscles,
            )
        }
    }
}
