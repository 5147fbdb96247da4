/*
 * Groups incoming and outgoing friend requests; both lists default to empty.
 */
package com.lorroto.core.social

data class FriendRequests(
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
)
