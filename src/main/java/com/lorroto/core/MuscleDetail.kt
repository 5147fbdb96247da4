/*
 * Describes one muscle's part in an exercise: a specific muscle string and name, the broad Muscle
 * it belongs to, its Role, and an optional share that stays null when absent from the input.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MuscleDetail(
    val muscle: String,
    val name: String,
    val broad: Muscle,
    val role: Role,
    val share: Int? = null,
) {
    @Serializable
    public enum class Role(public val rawValue: String) {
        @SerialName("mover") MOVER("mover"),
        @SerialName("assistant") ASSISTANT("assistant"),
        @SerialName("stabilizer") STABILIZER("stabilizer"),
        @SerialName("target") TARGET("target"),
        @SerialName("relax") RELAX("relax");

        val displayName: String
            get() = when (this) {
                MOVER -> t("Main mover")
                ASSISTANT -> t("Assists")
                STABILIZER -> t("Stabilizes")
                // TARGET means the muscle is stretched, not worked.
                TARGET -> t("Stretched")
                RELAX -> t("Relaxes")
            }
    }
}
