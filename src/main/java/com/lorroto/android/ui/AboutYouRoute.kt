/*
 * Serializable singleton with no fields, so every reference shares one route value.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object AboutYouRoute
