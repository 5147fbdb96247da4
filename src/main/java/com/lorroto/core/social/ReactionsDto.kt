/*
 * Serializable record of one workout's reactions; the JSON key highFives fills reactedBy, which is
 * empty when absent.
 */
package com.lorroto.core.social

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReactionsDto(
    val workoutId: String,
    @SerialName("highFives") val reactedBy: List<UserDto> = emptyList(),
)
