/*
 * Serializable feed entry: the owner as a UserDto and the workout as a SnapshotDto.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable data class FeedItemDto(val owner: UserDto, val workout: SnapshotDto)
