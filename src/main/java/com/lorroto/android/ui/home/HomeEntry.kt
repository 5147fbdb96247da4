/*
 * Wraps four screen composables, passing the shared AppModel and Navigator, plus any route ids,
 * straight through in the same order and adding no state of its own.
 */
package com.lorroto.android.ui.home

import androidx.compose.runtime.Composable
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator

/** Compose entry points for the Home screen and its detail pushes. */

@Composable
fun HomeScreen(model: AppModel, nav: Navigator) {
    Home(model, nav)
}

@Composable
fun RoutineDetailScreen(model: AppModel, nav: Navigator, routineId: String) {
    RoutineDetail(model, nav, routineId)
}

@Composable
fun ExerciseDetailScreen(
    model: AppModel,
    nav: Navigator,
    exerciseId: String,
    routineId: String?,
    routineExerciseId: String?
) {
    // Both routineId and routineExerciseId are nullable and are forwarded exactly as given.
    ExerciseDetailRouteScreen(model, nav, exerciseId, routineId, routineExerciseId)
}

@Composable
fun LibraryScreen(model: AppModel, nav: Navigator) {
    Library(model, nav)
}
