package com.lorroto.android.ui.home

import com.lorroto.android.ui.ExerciseDetailRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.core.Routine
import com.lorroto.core.RoutineExercise

/** Opens a routine exercise's detail with the routine as its context (for "Ask AI" replacements). */
internal class OpenExerciseDetail(private val nav: Navigator, private val routine: Routine) : (RoutineExercise) -> Unit {
    override fun invoke(item: RoutineExercise) {
        nav.open(ExerciseDetailRoute(item.exerciseId, routine.id, item.id))
    }
}
