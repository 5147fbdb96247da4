package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Type-safe route for units settings. */
@Serializable
data object UnitsRoute
