/*
 * Serializable singleton carrying no arguments, usable as a fixed, comparable key.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object AppearanceRoute
