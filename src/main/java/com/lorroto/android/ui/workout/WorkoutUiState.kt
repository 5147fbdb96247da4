package com.lorroto.android.ui.workout

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds transient UI state for the workout: the toast message and tick counters
 * for set, block and rest events.
 */
class WorkoutUiState {
    // Toast message shown on the workout screen.
    val toast = MutableStateFlow<String?>(null)
    var toastJob: Job? = null

    // Tick counters bumped when a set or block completes or a rest ends.
    val setCompleted = MutableStateFlow(0)
    /**
     * StateFlow ignores a value equal to the current one, so each event has to bump the count
     * rather than set a fixed value.
     */
    val blockCompleted = MutableStateFlow(0)
    val restEnded = MutableStateFlow(0)

    // Number of finish requests already handled.
    var handledFinishRequests = 0
}
