package com.lorroto.core

import kotlinx.serialization.Serializable

/** Where the player is in the workout flow. */
@Serializable(with = WorkoutPhaseSerializer::class)
sealed class WorkoutPhase {
    /** Lifting and logging. */
    data object Lifting : WorkoutPhase()

    /** Between sets. */
    data class Resting(val timer: RestTimer) : WorkoutPhase()

    /** Between endurance entries. */
    data class Timing(val timer: TimedSetTimer) : WorkoutPhase()
}
