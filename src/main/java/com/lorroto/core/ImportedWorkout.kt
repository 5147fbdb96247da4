/*
 * Holds one imported workout, its start and end times, and its exercises.
 */
package com.lorroto.core

import java.time.Instant

data class ImportedWorkout(
    val title: String,
    val start: Instant,
    val end: Instant,
    val notes: String?,
    val exercises: List<ImportedExercise>,
) {
    /**
     * Counts sets across every exercise, recomputed on each read; zero when none.
     */
    val setCount: Int get() = exercises.sumOf { it.sets.size }
}
