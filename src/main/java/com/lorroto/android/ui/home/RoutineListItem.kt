/*
 * Adds one lazy list row per routine. Each row is a card that opens the routine's detail screen
 * when tapped and can start a workout from that routine, which then shows the workout screen.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.RoutineDetailRoute
import com.lorroto.android.ui.workout.startWorkout
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutSession

internal fun LazyListScope.routineListItems(
  routines: List<Routine>,
  model: AppModel,
  data: StoredData,
  active: WorkoutSession?,
  nav: Navigator,
) {
  items(routines) { routine ->
    val item = remember(nav, routine) {
      {
        nav.open(RoutineDetailRoute(routine.id))
      }
    }
    // The routine, model and navigator are the keys, so the card keeps the same lambda until one
    // of them changes.
    val onStart = remember(model, routine, nav) {
      {
        model.startWorkout(routine) { nav.showWorkout() }
      }
    }
    // A workout can only be started while none is active
    RoutineCard(model, data, routine, active == null, item, onStart)
  }
}
