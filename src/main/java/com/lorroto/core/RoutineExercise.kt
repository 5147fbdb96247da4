package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/** One exercise of a routine, identified by its own id. */
@Serializable
data class RoutineExercise(
    @Serializable(with = UuidStringSerializer::class)
    val id: String = newUuid(),
    val exerciseId: String,
    val sets: List<PlannedSet>,
    val note: String? = null,
    val barWeight: Double? = null,
    val restSeconds: Int? = null,
    val repsMin: Int? = null,
    val repsMax: Int? = null,
    /** When this exercise was added to the routine; null if unknown. */
    @Serializable(with = IsoInstantSerializer::class)
    val addedAt: Instant? = null
)
