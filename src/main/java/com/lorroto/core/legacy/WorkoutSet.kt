/*
 * Holds one serializable workout set, which counts as completed exactly when completedAt is set.
 */
package com.lorroto.core.legacy

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class WorkoutSet(
    val id: String = UUID.randomUUID().toString(),
    val type: SetType = SetType.NORMAL,
    val values: SetValues = SetValues(),
    val completedAt: Long? = null,
) {
    /**
     * A blank id throws IllegalArgumentException; the random UUID default always passes.
     */
    init {
        require(id.isNotBlank()) { "Set id must not be blank" }
    }

    val isCompleted: Boolean
        get() = completedAt != null
}
