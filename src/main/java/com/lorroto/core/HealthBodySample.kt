package com.lorroto.core

import java.time.Instant

/** One body reading from Health Connect: the record's id, the site (weight in kg, body fat in %) and when. */
data class HealthBodySample(
    val id: String,
    val site: MeasurementSite,
    val value: Double,
    val time: Instant,
)
