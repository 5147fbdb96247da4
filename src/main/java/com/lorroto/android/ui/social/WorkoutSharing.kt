package com.lorroto.android.ui.social

/**
 * Sharing toggle state for a workout.
 *
 * @param shared whether the workout is currently shared.
 * @param menuTitle label for the toggle entry.
 * @param toggle flips the workout between shared and personal.
 */
data class WorkoutSharing(
    val shared: Boolean,
    val menuTitle: String,
    val toggle: () -> Unit,
)
