package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * A recurring body measurement (site + value + date) for trend charts. Length is
 * stored in **cm**; the display helpers in [BodyUnits] convert to inches.
 */
@Serializable
data class BodyMeasurement(
    @Required @Serializable(with = UuidStringSerializer::class) val id: String = newUuid(),
    val site: MeasurementSite,
    val value: Double,
    @Serializable(with = IsoInstantSerializer::class) val date: Instant,
    @Required val source: MeasurementSource = MeasurementSource.MANUAL,
    val note: String? = null,
)
