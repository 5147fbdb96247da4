package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation route for the History list screen.
 */
@Serializable
data object HistoryRoute
