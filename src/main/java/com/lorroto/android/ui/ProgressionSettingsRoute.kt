package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Progression settings, one level under Settings. */
@Serializable data object ProgressionSettingsRoute
