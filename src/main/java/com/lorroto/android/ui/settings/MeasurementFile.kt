package com.lorroto.android.ui.settings

import com.lorroto.core.BodyMeasurement

/** The decoded body-measurements backup, split into [all] and [fresh] entries. */
data class MeasurementFile(
    val all: List<BodyMeasurement>,
    val fresh: List<BodyMeasurement>,
)
