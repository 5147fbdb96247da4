package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation route marker for the Home sub-graph.
 */
@Serializable
data object HomeGraph
