package com.lorroto.android.ui.workout

import android.content.Context
import com.lorroto.android.AppModel
import com.lorroto.core.StoredData

/**
 * Drive the workout notifications from the current stored state.
 */
fun syncWorkoutNotifications(context: Context, current: StoredData, model: AppModel) {
    // model::name is a reference bound to this model, which the sync uses to resolve names.
    WorkoutNotifications.sync(context, current, model.library.lookup, model::name)
}
