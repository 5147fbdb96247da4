package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WeekContext
import com.lorroto.core.ai.RoutineReviewRequest

/** Builds the coach request from the form the user just filled in. */
internal suspend fun routineReviewRequest(
    data: StoredData,
    routine: Routine,
    context: WeekContext,
    model: AppModel,
    goal: MutableState<String>,
    targetMinutes: MutableIntState,
    notes: MutableState<String>,
): RoutineReviewRequest = RoutineReviewRequest.make(
    goal = goal.value,
    experience = guessedExperience(data),
    targetMinutes = if (goal.value == "time") targetMinutes.intValue else null,
    notes = notes.value,
    routine = routine,
    context = context,
    workouts = data.workouts,
    catalog = model.library.lookup,
    now = model.now(),
)
