/*
 * Serializable error body whose message defaults to null when absent.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorDto(val message: String? = null)
