package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.ai.RoutineReview

/** Computes the weights for the review's changes. */
internal suspend fun routineReviewWeights(
    model: AppModel,
    review: RoutineReview,
    routine: Routine,
): Map<String, Double> = reviewWeights(model, review.changes, routine)
