/*
 * Serializable route data carrying a required exercise ID; both routine IDs are optional and
 * default to null when omitted.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseDetailRoute(
    val exerciseId: String,
    val routineId: String? = null,
    val routineExerciseId: String? = null,
)
