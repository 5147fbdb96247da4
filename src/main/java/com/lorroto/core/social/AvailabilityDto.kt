/*
 * Serializable body that holds a single boolean availability flag.
 */
package com.lorroto.core.social

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityDto(val available: Boolean)
