package com.lorroto.core.ai

import kotlinx.serialization.Serializable

/** One AI review of overall training progress. */
@Serializable
data class ProgressReview(
    val summary: String,
    val wins: List<String> = emptyList(),
    val concerns: List<ReviewIssue> = emptyList(),
    val focus: String = "",
    val routines: List<RoutineFix> = emptyList(),
) {
    /** A set of suggested fixes for one of the user's routines. */
    @Serializable
    data class RoutineFix(
        /** The routine this fix belongs to. */
        val key: String,
        val changes: List<RoutineChange> = emptyList(),
    )
}
