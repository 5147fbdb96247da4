package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Per-muscle-group exercise list. */
@Serializable
data class MuscleExercisesRoute(val muscle: String)
