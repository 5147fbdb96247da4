/*
 * Serializable data object with no state; one shared instance serves every use.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object CleanupRoute
