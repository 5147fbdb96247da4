/*
 * Serializable summary of one set, where weight, reps and duration default to null.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable
data class SetSummaryDto(
    val type: String,
    val weight: Double? = null,
    val reps: Int? = null,
    val duration: Double? = null,
)
