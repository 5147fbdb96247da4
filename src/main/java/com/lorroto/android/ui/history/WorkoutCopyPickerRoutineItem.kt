package com.lorroto.android.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Routine
import java.time.Instant

/**
 * Copy picker row for one saved routine; picking it builds a workout from the routine at [start].
 */
class WorkoutCopyPickerRoutineItem(
    private val items: List<Any?>,
    private val model: AppModel,
    private val onPick: (CompletedWorkout) -> Unit,
    private val start: Instant
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws unless the item at i is a Routine.
        val r = items[i] as Routine
        // The exercise count has one entry per exercise of every block, so a superset counts each
        // of its exercises; 3 exercises and 12 sets give the plurals for 3 and 12.
        val sub = "${pluralStringResource(R.plurals.n_exercises, r.exerciseIds.size, r.exerciseIds.size)} · " +
            pluralStringResource(R.plurals.n_sets, r.setCount, r.setCount)
        // remember keeps one label function per model across recompositions.
        val exercises = r.blocks.joinToString(", ", transform = remember(model) { WorkoutCopyPickerBlockLabel(model) })
        CopyRow(
            title = r.name,
            sub = sub,
            exercises = exercises,
            onClick = remember(onPick, r, start) { WorkoutCopyPickerPickRoutine(onPick, r, start) }
        )
    }
}
