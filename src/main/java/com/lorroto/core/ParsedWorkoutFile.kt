package com.lorroto.core

/** A parsed import: where it came from + the recognized workouts. */
data class ParsedWorkoutFile(
    val source: WorkoutSource,
    val workouts: List<ImportedWorkout>,
)
