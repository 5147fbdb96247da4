/*
 * Lists the two reasons an Up-Next prompt opens, each serialized as its rawValue.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UpNextReason(val rawValue: String) {
    /**
     * SerialName repeats rawValue, so both must change together.
     */
    @SerialName("blockCompleted") BLOCK_COMPLETED("blockCompleted"),
    @SerialName("switching") SWITCHING("switching");
}
