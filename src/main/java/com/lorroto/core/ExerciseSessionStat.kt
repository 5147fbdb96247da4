package com.lorroto.core

import java.time.Instant

/**
 * Aggregate stats for one workout that included an exercise.
 */
data class ExerciseSessionStat(
    val date: Instant,
    val heaviest: Double,
    val estimatedOneRepMax: Double,
    /** The set that produced [estimatedOneRepMax]. */
    val bestSet: SetTarget?,
    val volume: Double,
    val totalReps: Int,
    val mostReps: Int,
    val longestDuration: Double,
) { val id get() = date }
