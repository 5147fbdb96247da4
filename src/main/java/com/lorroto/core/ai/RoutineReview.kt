package com.lorroto.core.ai

import kotlinx.serialization.Serializable

/**
 * An AI critique of a routine. [summary] is a short assessment of the whole routine, [strengths]
 * lists what works, [issues] are concrete problems, and [changes] are edit operations on the routine.
 */
@Serializable
data class RoutineReview(
    val summary: String,
    val strengths: List<String> = emptyList(),
    val issues: List<ReviewIssue> = emptyList(),
    val changes: List<RoutineChange> = emptyList(),
)
