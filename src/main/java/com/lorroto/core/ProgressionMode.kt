/*
 * Defines the three progression modes, each serialized under the same string as its rawValue and
 * exposing that string as id.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProgressionMode(val rawValue: String) {
    @SerialName("prefill") PREFILL("prefill"), @SerialName("hint") HINT("hint"), @SerialName("off") OFF("off");

    val id: String get() = rawValue
    /**
     * Labels are passed through t, so the shown text may differ from rawValue.
     */
    val displayName: String get() = when (this) { PREFILL -> t("Fill in"); HINT -> t("Suggest"); OFF -> t("Off") }
}
