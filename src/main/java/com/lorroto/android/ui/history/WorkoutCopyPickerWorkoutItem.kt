/*
 * Draws one copy-picker row for a past workout from a shared item list: it reads item i, formats a
 * subtitle and comma-joined exercise names, and wires the click through a remembered copy action.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryFormat
import java.time.Instant

/**
 * Copy picker row for one past workout; picking it copies the workout to [start].
 */
class WorkoutCopyPickerWorkoutItem(
    private val items: List<Any?>,
    private val model: AppModel,
    private val onPick: (CompletedWorkout) -> Unit,
    private val start: Instant
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The list holds items of any type, so i must point at a workout or this cast throws.
        val w = items[i] as CompletedWorkout
        // The subtitle joins the weekday, the short duration and the working-set plural with " ·
        // "; 12 working sets pick the plural for 12.
        val sub = "${Dates.weekdayMedium(w.startedAt)} · ${HistoryFormat.shortDuration(w.duration)} · " +
            pluralStringResource(R.plurals.n_sets, w.workingSetCount, w.workingSetCount)
        val exercises = w.exercises.joinToString(", ", transform = remember(model) { WorkoutCopyPickerSessionExerciseName(model) })
        CopyRow(
            title = w.name,
            sub = sub,
            exercises = exercises,
            modifier = Modifier.testTag("copyWorkout-${w.name}"),
            onClick = remember(onPick, w, start) { WorkoutCopyPickerPickCopy(onPick, w, start) }
        )
    }
}
