/*
 * Holds the totals for a stats range: workouts, duration, volume and week streak.
 */
package com.lorroto.core

data class StatsSummary(
    val workouts: Int,
    val duration: Double,
    val volume: Double,
    val weekStreak: Int,
)
