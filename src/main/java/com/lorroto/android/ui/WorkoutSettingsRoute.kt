/*
 * Serializable data object used as a navigation route for workout settings; it carries no
 * arguments.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object WorkoutSettingsRoute
