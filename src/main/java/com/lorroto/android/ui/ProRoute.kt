package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Pro tab. */
@Serializable
data object ProRoute
