package com.lorroto.core

import java.time.Instant

/** A per-week summary: workout count, volume and duration. */
data class WeekStat(
    val weekStart: Instant,
    val workouts: Int,
    val volume: Double,
    val duration: Double,
) {
    /**
     * Identity is the week start; one stat per week.
     */
    val id: Instant get() = weekStart
}
