package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WeekContext
import com.lorroto.core.ai.RoutineReviewRequest

/** Builds the coach request from the form the user just filled in. */
internal fun buildRequest(
    data: StoredData,
    routine: Routine,
    context: WeekContext,
    model: AppModel,
    goal: String,
    targetMinutes: Int,
    notes: String,
): RoutineReviewRequest = RoutineReviewRequest.make(
    goal = goal,
    experience = data.guessedExperience(),
    targetMinutes = if (goal == "time") targetMinutes else null,
    notes = notes,
    focus = routine,
    context = context,
    workouts = data.workouts,
    library = model.library.lookup,
    now = model.now(),
)
