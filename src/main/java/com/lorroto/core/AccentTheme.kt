/*
 * Lists the selectable accent colours. Each one is stored as its lowercase @SerialName string and
 * gets a display label built by t.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AccentTheme {
    @SerialName("lime") LIME,
    @SerialName("ocean") OCEAN,
    @SerialName("ember") EMBER,
    @SerialName("violet") VIOLET,
    @SerialName("rose") ROSE,
    @SerialName("mint") MINT;

    /**
     * The when is exhaustive, so a new constant won't compile until it has a label here.
     */
    val displayName: String get() = when (this) {
        LIME -> t("Lime")
        OCEAN -> t("Ocean")
        EMBER -> t("Ember")
        VIOLET -> t("Violet")
        ROSE -> t("Rose")
        MINT -> t("Mint")
    }
}
