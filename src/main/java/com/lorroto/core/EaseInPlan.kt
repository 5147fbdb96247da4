/*
 * Immutable ease-in plan data with a kotlinx.serialization-generated serializer and no logic of
 * its own.
 */
package com.lorroto.core

import kotlinx.serialization.Serializable

@Serializable data class EaseInPlan(
    val breakDays: Int,
    val muscles: List<Muscle>,
    val share: Double,
    val fewerSets: Boolean,
    val sessions: Int,
    val optional: List<String>,
    val applied: Boolean,
)
