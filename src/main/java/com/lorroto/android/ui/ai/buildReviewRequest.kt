package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.ProgressAnalysis
import com.lorroto.core.StoredData
import com.lorroto.core.ai.ProgressReviewRequest

private fun buildReviewRequest(
    model: AppModel,
    weeks: Int,
    data: StoredData,
    goal: MutableState<String>,
    notes: MutableState<String>
): Pair<ProgressReviewRequest, Map<String, String>> {
    // The clock is read once so the report and the request share one now; two separate reads could
    // fall on different sides of a week boundary.
    val now = model.now()
    val report = ProgressAnalysis.report(
        weeks, data.workouts, data.measurements, model.library.lookup, now
    )
    // goal and notes are read here, so later edits need a new request.
    return ProgressReviewRequest.make(
        goal = goal.value,
        experience = guessedExperience(data),
        notes = notes.value,
        report = report,
        routines = data.routines,
        workouts = data.workouts,
        lookup = model.library.lookup,
        now = now
    )
}
