package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe route for a routine detail screen.
 *
 * Using a @Serializable data class means the argument is part of the route
 * automatically — no manual NavType wiring.
 */
@Serializable
data class RoutineDetailRoute(val routineId: String)
