/*
 * Serializable route whose only argument is a required, non-null user ID string.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data class FriendProfileRoute(val userId: String)
