package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/**
 * Private, so usable only within this file; a single instance with no serialized fields.
 */
@Serializable private data object FeedGraph
