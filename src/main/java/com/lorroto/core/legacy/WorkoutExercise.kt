package com.lorroto.core.legacy

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One exercise inside a legacy block, with its sets and the rest taken after each of them.
 */
@Serializable
data class WorkoutExercise(
    val id: String = UUID.randomUUID().toString(),
    val exerciseId: String,
    val sets: List<WorkoutSet>,
    val restSeconds: Int,
    val note: String? = null,
)
