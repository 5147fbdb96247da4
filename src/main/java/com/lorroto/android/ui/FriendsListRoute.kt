/*
 * Serializable data object route: one shared instance with no serialized fields.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object FriendsListRoute
