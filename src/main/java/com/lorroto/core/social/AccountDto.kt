/*
 * Wire shape of an account: a missing profile or sign-in flag decodes as null, and createdAt is
 * parsed by ApiDateSerializer.
 */
package com.lorroto.core.social

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
internal data class AccountDto(
    val userId: String,
    val profile: UserDto? = null,
    val usesAppleSignIn: Boolean? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
)
