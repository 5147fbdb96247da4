/*
 * Serializable singleton route with no fields, so it carries no arguments.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object FeedRoute
