package com.lorroto.core

/** Where the session currently sits: lifting, resting or timing. */
val WorkoutSession.phaseKind: WorkoutController.PhaseKind
    get() = when (phase) {
        // Lifting is matched by equality; the other phases by type, whatever they hold.
        WorkoutPhase.Lifting -> WorkoutController.PhaseKind.LIFTING
        is WorkoutPhase.Resting -> WorkoutController.PhaseKind.RESTING
        is WorkoutPhase.Timing -> WorkoutController.PhaseKind.TIMING
    }
