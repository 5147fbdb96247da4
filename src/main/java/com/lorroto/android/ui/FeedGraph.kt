package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation graph marker for the Feed sub-graph; a single instance with no serialized fields.
 */
@Serializable data object FeedGraph
