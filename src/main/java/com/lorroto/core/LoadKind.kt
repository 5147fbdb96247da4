package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How an exercise is loaded. Serial names match [rawValue].
 */
@Serializable
enum class LoadKind(val rawValue: String) {
    @SerialName("barbell") BARBELL("barbell"),
    /** A pair of free weights; volume counts both. */
    @SerialName("dumbbell") DUMBBELL("dumbbell"),
    @SerialName("plateLoaded") PLATE_LOADED("plateLoaded"),
    @SerialName("stack") STACK("stack"),
    @SerialName("bodyweight") BODYWEIGHT("bodyweight"),
    @SerialName("timed") TIMED("timed"),
    @SerialName("cardio") CARDIO("cardio");

    /**
     * Only timed and cardio exercises go without weight. usesReps below uses the same rule.
     */
    val usesWeight: Boolean get() = this != TIMED && this != CARDIO
    val usesReps: Boolean get() = this != TIMED && this != CARDIO
}
