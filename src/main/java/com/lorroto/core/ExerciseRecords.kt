package com.lorroto.core

/**
 * All-time personal records for one exercise; a record is null when no session had a positive value.
 */
data class ExerciseRecords(
    val heaviest: ExerciseRecord<Double>?,
    val estimatedOneRepMax: ExerciseRecord<Double>?,
    val bestVolume: ExerciseRecord<Double>?,
    val mostReps: ExerciseRecord<Int>?,
    val longestDuration: ExerciseRecord<Double>?,
)
