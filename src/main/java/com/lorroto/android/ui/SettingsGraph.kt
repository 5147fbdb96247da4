package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Route for the settings sub-graph. */
@Serializable
data object SettingsGraph
