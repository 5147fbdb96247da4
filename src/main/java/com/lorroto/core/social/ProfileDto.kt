package com.lorroto.core.social

import kotlinx.serialization.Serializable

/**
 * username and displayName have no defaults, so input missing either fails to decode.
 */
@Serializable
data class ProfileDto(
    val username: String,
    val displayName: String,
    /** Optional; omitted from the output when null. */
    val bodyGender: String? = null,
)
