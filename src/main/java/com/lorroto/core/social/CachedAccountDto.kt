/*
 * Mirrors a SocialAccount for caching: of builds the record, and account turns it back into a
 * SocialAccount.
 */
package com.lorroto.core.social

import java.time.Instant
import kotlinx.serialization.Serializable

/** Serialized form of a [SocialAccount] kept in the cache. */
@Serializable
internal data class CachedAccountDto(
    val userId: String,
    val profile: UserDto? = null,
    @Serializable(with = ApiDateSerializer::class) val signedInAt: Instant,
) {
    /**
     * A null profile stays null, and userId passes through id before use.
     */
    fun account() = SocialAccount(
        userId = id(userId),
        profile = profile?.user(),
        signedInAt = signedInAt,
    )

    companion object {
        // Copies profile fields one by one into a UserDto, and stores a missing profile as null.
        fun of(account: SocialAccount) = CachedAccountDto(
            userId = account.userId,
            profile = account.profile?.let { UserDto(it.id, it.username, it.displayName, it.avatarUrl, it.bodyGender) },
            signedInAt = account.signedInAt,
        )
    }
}
