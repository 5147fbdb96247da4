package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation graph marker for the History sub-graph.
 */
@Serializable
data object HistoryGraph
