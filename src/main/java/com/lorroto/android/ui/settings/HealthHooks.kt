package com.lorroto.android.ui.settings

import androidx.lifecycle.viewModelScope
import com.lorroto.android.AppModel
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.MeasurementSite
import com.lorroto.core.WorkoutSource
import kotlinx.coroutines.launch

/** Health Connect writes triggered by app events. */
object HealthHooks {
    /** After a workout is stored; sends it with the latest recorded body weight. */
    fun workoutSaved(model: AppModel, workout: CompletedWorkout) {
        // Only workouts recorded in the app with at least one block are written.
        if (workout.source != WorkoutSource.LORROTO || workout.blocks.isEmpty()) return
        val context = model.application
        // Weight is the latest WEIGHT measurement by date. It is null when data is not loaded or
        // none is recorded.
        val weight = model.data.value
            ?.measurements
            ?.asSequence()
            ?.filter { it.site == MeasurementSite.WEIGHT }
            ?.maxByOrNull { it.date }
            ?.value
        model.viewModelScope.launch {
            HealthConnect.writeWorkout(context, workout, weight)
        }
    }

    /** On app resume, syncs body data if enabled in the settings. */
    fun appResumed(model: AppModel) {
        val context = model.application   // capture before suspending
        model.viewModelScope.launch {
            val loaded = model.loaded()
            // The setting is read only after loaded() returns, never from unloaded data.
            if (!loaded.settings.healthBodySync) return@launch
            HealthConnect.syncBody(model, context)
        }
    }
}
