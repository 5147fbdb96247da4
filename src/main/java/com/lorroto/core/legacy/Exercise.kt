package com.lorroto.core.legacy

import kotlinx.serialization.Serializable

/**
 * A custom exercise of the legacy file. Muscles and category are plain text.
 */
@Serializable
data class Exercise(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val primaryMuscles: List<String> = emptyList(),
    val secondaryMuscles: List<String> = emptyList(),
    val category: String = "",
    val instructions: List<String> = emptyList(),
) {
    val isCardio: Boolean get() = category.equals("cardio", ignoreCase = true)

    /** Stretching is held for time, as in today's model. */
    val isTimed: Boolean get() = category.equals("stretching", ignoreCase = true)
}
