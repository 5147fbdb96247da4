/*
 * Serializable form of incoming and outgoing request lists; absent lists decode as empty.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestsDto(
    val incoming: List<FriendRequestDto> = emptyList(),
    val outgoing: List<FriendRequestDto> = emptyList(),
)
