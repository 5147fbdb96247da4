package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Theme preference. [SYSTEM] follows the device setting; LIGHT/DARK force it.
 */
@Serializable
enum class AppearanceMode {
    /**
     * Encoded by the lowercase SerialName, so constants can be renamed without breaking decoding.
     */
    @SerialName("system") SYSTEM,
    @SerialName("light") LIGHT,
    @SerialName("dark") DARK;

    val displayName: String get() = when (this) {
        SYSTEM -> t("System")
        LIGHT -> t("Light")
        DARK -> t("Dark")
    }
}
