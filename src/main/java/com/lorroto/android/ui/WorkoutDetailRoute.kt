package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe route for a single workout log.
 * Mirrors [RoutineDetailRoute] exactly.
 */
@Serializable
data class WorkoutDetailRoute(val workoutId: String)
