/*
 * Serializable data object route with no fields, so every reference is one instance.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object HeartRateRoute
