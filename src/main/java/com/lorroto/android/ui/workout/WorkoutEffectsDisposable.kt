package com.lorroto.android.ui.workout

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class WorkoutEffectsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before visibility is cleared, so no further lifecycle events
        // reach it.
        lifecycle.removeObserver(observer)
        // The effect is gone, so the app no longer counts as visible.
        WorkoutNotifications.appVisible = false
    }
}
