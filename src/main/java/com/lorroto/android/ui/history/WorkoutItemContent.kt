/*
 * Draws one lazy-list item as a HistoryRow for a completed workout. Opening it navigates to that
 * workout's detail route. Deleting only stores the workout in the shared deleting state for other
 * code to act on.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.WorkoutDetailRoute
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.StoredData

internal class WorkoutItemContent(
    private val items: List<Any?>,
    private val model: AppModel,
    private val data: StoredData,
    private val nav: Navigator,
    private val deleting: MutableState<CompletedWorkout?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // Every index passed in must hold a CompletedWorkout, or this cast throws.
        val workout = items[i] as CompletedWorkout
        HistoryRow(
            model = model,
            data = data,
            workout = workout,
            onOpen = { nav.open(WorkoutDetailRoute(workout.id)) },
            onDelete = { deleting.value = workout }
        )
    }
}
