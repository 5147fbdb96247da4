package com.lorroto.core

/** A muscle's load before and after. */
data class MuscleTrend(
    val muscle: Muscle,
    val before: Double,
    val after: Double,
)
