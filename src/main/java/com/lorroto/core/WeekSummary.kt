/*
 * Holds one browsed week's workouts, totals, normalised muscle loads and seven day markers.
 */
package com.lorroto.core

import java.time.Instant

data class WeekSummary(
    val weekStart: Instant,
    val workouts: List<CompletedWorkout>,
    val duration: Double,
    val volume: Double,
    val muscles: Map<Muscle, Double>,
    val days: List<WeekDay>,
)
