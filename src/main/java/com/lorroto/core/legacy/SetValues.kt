/*
 * Holds one set's optional measurements for serialization and rejects negative or non-finite
 * values when an instance is built.
 */
package com.lorroto.core.legacy

import kotlinx.serialization.Serializable

@Serializable
data class SetValues(
    val weight: Double? = null,
    val reps: Int? = null,
    val durationSeconds: Int? = null,
    val distanceKm: Double? = null
) {
    /**
     * A null field skips its check, so an all-null set is accepted; any failed check throws
     * IllegalArgumentException.
     */
    init {
        weight?.let {
            // isFinite is needed because positive infinity would pass the >= 0 test alone.
            require(it.isFinite() && it >= 0) { "Weight must be finite and non-negative" }
        }
        reps?.let { require(it >= 0) { "Reps must be non-negative" } }
        durationSeconds?.let { require(it >= 0) { "Duration must be non-negative" } }
        distanceKm?.let {
            require(it.isFinite() && it >= 0) { "Distance must be finite and non-negative" }
        }
    }
}
