/*
 * Lists the six broad body regions that Muscle.group sorts muscles into, each encoded by a
 * lowercase raw string and labelled through t.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class MuscleGroup(public val rawValue: String) {
    @SerialName("chest") CHEST("chest"),
    @SerialName("back") BACK("back"),
    @SerialName("legs") LEGS("legs"),
    @SerialName("shoulders") SHOULDERS("shoulders"),
    @SerialName("arms") ARMS("arms"),
    @SerialName("core") CORE("core");

    /**
     * id is the same string used in serialization, e.g. BACK gives "back".
     */
    val id: String get() = rawValue

    val displayName: String
        get() = when (this) {
            CHEST -> t("Chest")
            BACK -> t("Back")
            LEGS -> t("Legs")
            SHOULDERS -> t("Shoulders")
            ARMS -> t("Arms")
            CORE -> t("Core")
        }
}
