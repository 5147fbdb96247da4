package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.ai.AIPlan
import com.lorroto.core.ai.AIPlanRequest

/** Asks the model's coach to plan routines for the request. */
suspend fun planWithCoach(model: AppModel, request: AIPlanRequest): AIPlan {
    // Exceptions thrown by planRoutines reach the caller; nothing is caught here.
    val coach = model.coach
    return coach.planRoutines(request)
}
