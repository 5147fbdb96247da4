/*
 * Names the three ways to enter a barbell load. Each constant carries a rawValue equal to its
 * @SerialName string, plus a display label built by t.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The three ways to enter a barbell load. */
@Serializable
enum class BarbellEntryMode(val rawValue: String) {
    @SerialName("totalIncludingBar") TOTAL_INCLUDING_BAR("totalIncludingBar"),
    @SerialName("platesPerSide") PLATES_PER_SIDE("platesPerSide"),
    @SerialName("platesTotal") PLATES_TOTAL("platesTotal");

    val displayName: String get() = when (this) {
        TOTAL_INCLUDING_BAR -> t("Total incl. bar")
        PLATES_PER_SIDE -> t("Plates per side")
        PLATES_TOTAL -> t("Plates total")
    }
}
