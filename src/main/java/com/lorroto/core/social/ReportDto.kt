/*
 * Serializable report about a user, optionally tied to one workout.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable
data class ReportDto(
    val userId: String,
    val workoutId: String? = null,
    val reason: String,
)
