/*
 * Wraps one username string so kotlinx.serialization can encode and decode it.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property name username as its key.
 */
@Serializable
data class UsernameDto(val username: String)
