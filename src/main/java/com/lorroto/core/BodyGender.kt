/*
 * Serializable gender enum whose cases encode as lowercase strings and display as translated
 * labels.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BodyGender {
    /**
     * Encoded data uses these serial names rather than the constant names.
     */
    @SerialName("male")
    MALE,

    @SerialName("female")
    FEMALE,
    ;

    val displayName: String
        get() = if (this == MALE) t("Male") else t("Female")
}
