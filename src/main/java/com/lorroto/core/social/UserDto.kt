package com.lorroto.core.social

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    @SerialName("id")
    val id: String,
    val username: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val bodyGender: String? = null,
) {
    /** Maps to a user without avatar bytes; a blank avatar URL becomes null. */
    fun user(): SocialUser = SocialUser(
        id = id(id),
        username = username.orEmpty(),
        displayName = displayName ?: username.orEmpty(),
        avatarUrl = avatarUrl?.takeIf { it.isNotBlank() },
        bodyGender = bodyGender,
    )
}
