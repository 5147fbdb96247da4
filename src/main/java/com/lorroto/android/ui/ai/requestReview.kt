/*
 * Suspends until the model's coach returns a review; any exception reaches the caller.
 */
package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.ai.ProgressReview
import com.lorroto.core.ai.ProgressReviewRequest

internal suspend fun requestReview(
    model: AppModel,
    request: ProgressReviewRequest
): ProgressReview = model.coach.reviewProgress(request)
