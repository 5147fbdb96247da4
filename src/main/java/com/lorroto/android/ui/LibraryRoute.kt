package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Exercise library tab. */
@Serializable
data object LibraryRoute
