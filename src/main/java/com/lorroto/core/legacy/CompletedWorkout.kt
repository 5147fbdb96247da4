/*
 * Models a finished workout as a serializable record whose constructor rejects blank text, an end
 * before the start, or any unfinished set.
 */
package com.lorroto.core.legacy

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class CompletedWorkout(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val startedAt: Long,
    val endedAt: Long,
    val blocks: List<Block>
) {
    init {
        require(id.isNotBlank()) { "Completed workout id must not be blank" }
        require(name.isNotBlank()) { "Workout name must not be blank" }
        // Equal timestamps pass, so a zero-length workout is valid.
        require(endedAt >= startedAt) { "Workout end must not precede its start" }
        // One unfinished set anywhere in the nesting fails construction.
        blocks.forEach { block ->
            block.exercises.forEach { exercise ->
                exercise.sets.forEach { set ->
                    require(set.isCompleted) { "Completed workouts can contain only completed sets" }
                }
            }
        }
    }
}
