package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation route for the import screen.
 */
@Serializable
data object ImportRoute
