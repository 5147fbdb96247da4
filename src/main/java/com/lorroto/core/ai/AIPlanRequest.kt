package com.lorroto.core.ai

import kotlinx.serialization.Serializable

/**
 * Input for generating an AI workout plan: the user's answers, their gender, and the exercise keys
 * the plan may use.
 */
@Serializable
data class AIPlanRequest(
    val goal: String,
    val experience: String,
    val daysPerWeek: Int,
    val minutesPerSession: Int,
    val equipment: List<String>,
    val focus: List<String>,
    val limitations: List<String>,
    val notes: String? = null,
    val gender: String? = null,
    val knownExercises: List<String>,
    /** Opt-in: ask for weight progression recommendations. */
    val recommendProgression: Boolean = false,
    /** The unit the user trains in. */
    val weightUnit: String = "kg",
)
