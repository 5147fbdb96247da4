package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation route for the Home screen.
 */
@Serializable
data object HomeRoute
