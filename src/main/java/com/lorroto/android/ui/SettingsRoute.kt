package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Type-safe route for the settings screen. */
@Serializable
data object SettingsRoute
