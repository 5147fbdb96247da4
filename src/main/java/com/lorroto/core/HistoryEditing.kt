package com.lorroto.core

import java.time.Instant

/** Shifts an instant by fractional seconds — sub-second precision is preserved rather than truncated. */
fun Instant.plusSecondsExact(seconds: Double): Instant = plusNanos((seconds * 1_000_000_000).toLong())
