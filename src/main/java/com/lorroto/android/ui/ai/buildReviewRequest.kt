/*
 * Builds a progress report over the given number of weeks, then passes it to
 * ProgressReviewRequest.make with routines, workouts and guessed experience, returning the request
 * paired with a string map.
 */
package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.ProgressAnalysis
import com.lorroto.core.StoredData
import com.lorroto.core.ai.ProgressReviewRequest

internal fun buildRequest(
    model: AppModel,
    weeks: Int,
    data: StoredData,
    goalId: String,
    notes: String
): Pair<ProgressReviewRequest, Map<String, String>> {
    // Read once so the report and the request use the same instant.
    val now = model.now()
    val report = ProgressAnalysis.report(
        weeks, data.workouts, data.measurements, model.library.lookup, now
    )
    return ProgressReviewRequest.make(
        goal = goalId,
        experience = data.guessedExperience(),
        notes = notes,
        report = report,
        routines = data.routines,
        workouts = data.workouts,
        library = model.library.lookup,
        now = now
    )
}
