/*
 * Serializable record of one exercise and its set summaries; sets defaults to an empty list when
 * omitted.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable data class ExerciseSummaryDto(
    val exerciseId: String, val name: String,
    val sets: List<SetSummaryDto> = emptyList(),
)
