package com.lorroto.core

import java.time.Instant

/** A neglected muscle and when it was last trained, if ever. */
data class NeglectedMuscle(
    val muscle: Muscle,
    val last: Instant?,
)
