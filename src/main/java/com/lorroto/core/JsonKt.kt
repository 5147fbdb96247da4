package com.lorroto.core

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor

/**
 * Plain uppercase UUID strings, matching Swift's UUID.uuidString — no braces.
 */
fun newUuid(): String = UUID.randomUUID().toString().uppercase()

/**
 * Swift's `.rounded()` is "rounded half away from zero"; Kotlin's roundToLong is half *up*.
 * The two differ on negatives: roundToLong(-1.5) is -1, Swift's is -2.
 * Not-a-number and the infinities pass through unchanged.
 */
fun Double.swiftRounded(): Double {
    if (!isFinite()) return this
    val magnitude = abs(this)
    // Example: -2.5 has magnitude 2.5 and fraction 0.5, so it rounds up to 3, and restoring the
    // sign gives -3.
    val rounded = floor(magnitude) + if (magnitude - floor(magnitude) >= 0.5) 1.0 else 0.0
    return if (this < 0) -rounded else rounded
}

@JvmName("swiftRoundedOf")
fun swiftRounded(value: Double): Double = value.swiftRounded()

/**
 * Double rendering in positional form, never scientific notation, with trailing zeros
 * stripped and always at least one fraction digit ("1.0"). Infinities and not-a-number
 * pass through unchanged.
 */
fun swiftDoubleString(value: Double): String {
    if (!value.isFinite()) return value.toString()
    // Going through toString keeps the shortest decimal, so 0.1 stays "0.1". BigDecimal(0.1) would
    // expose the full binary expansion.
    val plain = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
    // Whole values gain ".0", e.g. 1e20 becomes "100000000000000000000.0".
    return if ('.' in plain) plain else "$plain.0"
}

/**
 * Exact elapsed time from [from] to [to] in seconds, including the fraction. Duration keeps
 * nanosecond precision, so the conversion is exact to within double rounding.
 */
fun secondsBetween(from: Instant, to: Instant): Double =
    Duration.between(from, to).toNanos() / 1e9

@JvmName("secondsBetweenFrom")
fun Instant.secondsBetween(to: Instant): Double = secondsBetween(this, to)

/** Adds [seconds] (which may be fractional) without losing sub-second precision. */
fun Instant.plusSecondsDouble(seconds: Double): Instant =
    plusNanos((seconds * 1e9).toLong())
