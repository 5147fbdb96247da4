package com.lorroto.core

/** One muscle's before/after intended load. */
data class MuscleSetChange(
    val muscle: Muscle,
    val before: Double,
    val after: Double,
)
