package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.Routine
import com.lorroto.core.ai.AIPlan

fun routinesFor(model: AppModel, plan: AIPlan): List<Routine> {
    val lookup = model.library.lookup
    // Each slot's weight comes from startingWeight, using its target reps and reps in reserve.
    return plan.routines(lookup = lookup, weightFor = { slot ->
        startingWeight(
            model = model, exerciseId = slot.exerciseId, reps = slot.targetReps,
            repsInReserve = slot.repsInReserve
        )
    })
}
