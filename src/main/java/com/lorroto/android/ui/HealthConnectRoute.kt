/*
 * Serializable singleton route that passes no arguments, being a fieldless data object.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object HealthConnectRoute
