/*
 * Names where an imported workout came from; each case's rawValue matches its serialized name.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where an imported workout came from. */
@Serializable
enum class WorkoutSource(val rawValue: String) {
    @SerialName("lorroto")
    LORROTO("lorroto"),

    @SerialName("hevy")
    HEVY("hevy"),

    @SerialName("strong")
    STRONG("strong"),
}
