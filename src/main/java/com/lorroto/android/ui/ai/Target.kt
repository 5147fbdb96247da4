package com.lorroto.android.ui.ai

import com.lorroto.core.Routine
import com.lorroto.core.RoutineExercise

/**
 * A routine, one of its exercises and a position.
 */
internal class Target(val routine: Routine, val item: RoutineExercise, val position: Int) {
    /**
     * E.g. "r1" and "e2" give "r1:e2"; position is not included.
     */
    val id: String
        get() = routine.id + ":" + item.id
}
