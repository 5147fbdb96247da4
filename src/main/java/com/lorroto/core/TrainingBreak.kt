package com.lorroto.core

import java.time.Instant

/** A gap in training lasting [days] days; [end] may be null. */
data class TrainingBreak(
    val start: Instant,
    val end: Instant?,
    val days: Int,
)
