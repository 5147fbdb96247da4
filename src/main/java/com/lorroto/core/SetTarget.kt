package com.lorroto.core

import kotlinx.serialization.Serializable

/** A set target. A null field means no target for that dimension. */
@Serializable
data class SetTarget(
    val weight: Double? = null,
    val reps: Int? = null,
    val duration: Double? = null,    // seconds
    val distance: Double? = null,    // meters
    val rpe: Double? = null,
    val level: Double? = null,
    val incline: Double? = null,
    val speed: Double? = null,
    val cadence: Double? = null,
    val calories: Double? = null,
) {
    /** Average km/h from speed if set, else distance+duration. */
    val averageSpeed: Double?
        get() {
            speed?.let { return it }
            val d = distance
            val t = duration
            // Zero or negative values give null rather than a division by zero or a zero speed.
            if (d != null && t != null && t > 0 && d > 0) {
                // Converts meters to km and seconds to hours: 5000 m over 1800 s gives 5 / 0.5 =
                // 10 km/h.
                return (d / 1000.0) / (t / 3600.0)
            }
            return null
        }
}
