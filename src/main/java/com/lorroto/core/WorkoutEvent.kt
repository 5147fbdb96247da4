package com.lorroto.core

import java.time.Instant

/** What one workout step surfaced. */
sealed class WorkoutEvent {
    /** A set was completed. */
    data class SetCompleted(val setId: String) : WorkoutEvent()
    /** A timed exercise's clock started this step; [endsAt] is the clock's own deadline. */
    data class TimedSetStarted(val endsAt: Instant) : WorkoutEvent()
    /** The live rest timer's end moved this step; [endsAt] is the new deadline. */
    data class RestAdjusted(val endsAt: Instant) : WorkoutEvent()
    /** A rest countdown began this step. [endsAt] is the timer's own deadline; [afterBlockCompleted] = it sits on a whole-block boundary. */
    data class RestStarted(val endsAt: Instant, val afterBlockCompleted: Boolean) : WorkoutEvent()
    /** The rest countdown ended this step. [skipped] = the user cut it short. */
    data class RestEnded(val skipped: Boolean) : WorkoutEvent()
    /** Hands over the up-next details to prompt, with the [reason] for the prompt. */
    data class UpNextPrompted(val reason: UpNextReason) : WorkoutEvent()
    /** Every block is complete. */
    data object AllBlocksCompleted : WorkoutEvent()
    /** A superset's rotation moved to this exercise. */
    data class SupersetAdvanced(val exerciseId: String) : WorkoutEvent()
    /** A block was completed. */
    data class BlockCompleted(val blockId: String) : WorkoutEvent()
}
