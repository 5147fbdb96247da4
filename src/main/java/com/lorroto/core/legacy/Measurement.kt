/*
 * Serializable record of one measured value with its date, site and unit, given a random UUID id
 * when none is supplied.
 */
package com.lorroto.core.legacy

import kotlinx.serialization.Serializable

@Serializable
data class Measurement(
    val id: String = java.util.UUID.randomUUID().toString(),
    val date: String,
    val site: String,
    val value: Double,
    val unit: String
)
