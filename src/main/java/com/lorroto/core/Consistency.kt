package com.lorroto.core

/** How regularly the person trains. */
data class Consistency(
    val workouts: Int,
    val perWeek: Double,
    val weeksTrained: Int,
    val weeks: Int,
    val longestGapDays: Int,
)
