package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.ai.RoutineReview
import com.lorroto.core.ai.RoutineReviewRequest

// ---- Requests ----------------------------------------------------------

/** Sends the request to the coach and returns its review. */
internal suspend fun fetchRoutineReview(model: AppModel, request: RoutineReviewRequest): RoutineReview =
    model.coach.reviewRoutine(request)
