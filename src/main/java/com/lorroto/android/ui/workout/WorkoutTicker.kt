package com.lorroto.android.ui.workout

import com.lorroto.android.AppModel
import kotlinx.coroutines.delay

/**
 * The workout tick loop: advances the session clocks every 500 ms until cancelled.
 */
suspend fun runWorkoutTicker(model: AppModel) {
    while (true) {
        model.tickWorkout()
        // This is the suspension point, so cancelling the caller's coroutine stops the loop here.
        delay(500)
    }
}
