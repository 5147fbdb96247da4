/*
 * Enumerates four kinds of set, each serialized under a name equal to its rawValue, and maps every
 * kind to a short badge label and a full name through exhaustive when expressions.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SetType(val rawValue: String) {
    /**
     * Each constant's SerialName repeats its rawValue string.
     */
    @SerialName("warmup") WARMUP("warmup"),
    @SerialName("normal") NORMAL("normal"),
    @SerialName("drop") DROP("drop"),
    @SerialName("failure") FAILURE("failure");

    /** Short badge label; empty for NORMAL. */
    val shortLabel: String
        get() = when (this) {
            WARMUP -> tc("set type", "W")
            NORMAL -> ""
            DROP -> tc("set type", "D")
            FAILURE -> tc("set type", "F")
        }

    /** Full name of the type. */
    val displayName: String
        get() = when (this) {
            WARMUP -> t("Warm-up")
            NORMAL -> t("Normal")
            DROP -> t("Drop set")
            FAILURE -> t("Failure")
        }
}
