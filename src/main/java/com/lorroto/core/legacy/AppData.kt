/*
 * Holds the whole saved app state as one serializable value: routines, custom exercises, finished
 * workouts, measurements, an optional running session and a unit flag.
 */
package com.lorroto.core.legacy

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any key still succeeds and fills that
 * key's default.
 */
@Serializable
data class AppData(
    val format: Int = 1,
    val platform: String = "lorroto-android-preview",
    val routines: List<Routine> = emptyList(),
    val customExercises: List<Exercise> = emptyList(),
    val workouts: List<CompletedWorkout> = emptyList(),
    val measurements: List<Measurement> = emptyList(),
    val active: Session? = null,
    val pounds: Boolean = false,
)
