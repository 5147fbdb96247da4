/*
 * Lists the two ways of entering dumbbell weight, each stored under its matching serial name, with
 * a localized name for display.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the user enters dumbbell weight. */
@Serializable
enum class DumbbellEntryMode(val rawValue: String) {
    @SerialName("perImplement") PER_IMPLEMENT("perImplement"),
    @SerialName("total") TOTAL("total"),
    ;

    val displayName: String
        get() = when (this) {
            PER_IMPLEMENT -> t("Per dumbbell")
            TOTAL -> t("Total (pair)")
        }
}
