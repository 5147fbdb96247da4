/*
 * Lists the possible origins of a sample, and each case serializes under a lowercase name
 * identical to its rawValue.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Origen de cada muestra. */
@Serializable
enum class MeasurementSource(val rawValue: String) {
    @SerialName("manual") MANUAL("manual"),
    @SerialName("health") HEALTH("health"),
    @SerialName("imported") IMPORTED("imported"),
}
