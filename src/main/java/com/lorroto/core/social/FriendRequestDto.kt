/*
 * Serializable wire form of a friend request; request() builds the domain FriendRequest,
 * converting the id and both users while keeping createdAt unchanged.
 */
package com.lorroto.core.social

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestDto(
    val id: String,
    val from: UserDto,
    val to: UserDto,
    @Serializable(ApiDateSerializer::class)
    val createdAt: Instant,
) {
    fun request() = FriendRequest(id(id), from.user(), to.user(), createdAt)
}
