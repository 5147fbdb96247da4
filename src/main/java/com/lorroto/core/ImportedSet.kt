package com.lorroto.core

/**
 * A single set of an imported exercise, as produced by any format importer.
 */
data class ImportedSet(
    val type: SetType,
    /** Strength sets. */
    val weightKg: Double? = null,
    val reps: Int? = null,
    /** Cardio sets. */
    val distanceKm: Double? = null,
    val durationSeconds: Double? = null,
    val rpe: Double? = null,
)
