/*
 * The states a review can be in: asking, reviewing, a finished review, or a failure with a message
 * and a sign-in flag.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.ai.RoutineReview

internal sealed interface ReviewPhase {
    data object Asking : ReviewPhase
    data object Reviewing : ReviewPhase
    data class Result(val review: RoutineReview) : ReviewPhase
    data class Failed(val message: String, val signIn: Boolean) : ReviewPhase
}
