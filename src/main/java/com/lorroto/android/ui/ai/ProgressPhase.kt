/*
 * Closed set of progress-review stages: Result holds the review, and Failed holds a message with a
 * sign-in flag.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.ai.ProgressReview

/**
 * Phases of a progress-review request.
 */
internal sealed interface ProgressPhase {
    data object Asking : ProgressPhase
    data object Reviewing : ProgressPhase
    data class Result(val review: ProgressReview) : ProgressPhase
    data class Failed(val message: String, val signIn: Boolean) : ProgressPhase
}
