/*
 * Serializable data object with no properties; equality and toString come from data object.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object AccountRoute
