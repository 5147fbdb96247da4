/*
 * Serializable wrapper carrying one imageBase64 string for an avatar.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable
internal data class AvatarDto(val imageBase64: String)
