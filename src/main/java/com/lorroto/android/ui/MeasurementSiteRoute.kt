package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Per-site measurement detail / history. */
@Serializable
data class MeasurementSiteRoute(val site: String)
