/*
 * Holds one friend request between two social users, with its creation instant.
 */
package com.lorroto.core.social

import java.time.Instant

data class FriendRequest(
    val id: String,
    val from: SocialUser,
    val to: SocialUser,
    val createdAt: Instant,
)
