/*
 * Builds routines from an AI plan through the library lookup, taking slot weights from
 * model.startingWeight given exercise, target reps and reps in reserve.
 */
package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.ai.AIPlan

fun routinesFor(model: AppModel, plan: AIPlan): List<Routine> {
    val lookup = model.library.lookup
    return plan.routines(library = lookup, weight = { slot ->
        model.startingWeight(slot.exerciseId, slot.targetReps, slot.repsInReserve)
    })
}
