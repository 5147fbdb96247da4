package com.lorroto.core.legacy

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An ordered unit of exercises performed together.
 *
 * - A single-exercise block is a straight set.
 * - A multi-exercise block is a superset: the exercises are walked
 *   round by round (A1 → B1 → A2 → B2 → ...).
 *
 * Rest rules:
 * - An exercise with placeholder rest (0 sec or less) inside a superset
 *   takes the longest exercise rest in the superset.
 * - Otherwise the exercise's own rest value applies.
 */
@Serializable
data class Block(
    val id: String = UUID.randomUUID().toString(),
    val exercises: List<WorkoutExercise>
) {

    init {
        require(id.isNotBlank()) { "Block id must not be blank" }
    }

    val isSuperset: Boolean get() = exercises.size > 1

    /**
     * A block with no sets at all counts as not completed.
     */
    val isCompleted: Boolean get() = exercises.flatMap { it.sets }.let { sets ->
        sets.isNotEmpty() && sets.all { it.isCompleted }
    }

    val completedSetCount: Int get() = exercises.sumOf { ex ->
        ex.sets.count { it.isCompleted }
    }

    val totalSetCount: Int get() = exercises.sumOf { it.sets.size }

    /**
     * Next incomplete set in superset order: walk rounds, and within a
     * round walk the exercises in order. First incomplete set wins.
     */
    internal fun nextPosition(): SetPosition? {
        // No exercises means zero rounds, so the result is null.
        val rounds = exercises.maxOfOrNull { it.sets.size } ?: 0
        for (round in 0 until rounds) {
            for ((ei, ex) in exercises.withIndex()) {
                // Shorter exercises drop out of later rounds. If A has 3 sets and B has 2, round 2
                // visits only A.
                if (round < ex.sets.size && !ex.sets[round].isCompleted) {
                    return SetPosition(ei, round)
                }
            }
        }
        return null
    }

    /**
     * Rest seconds applied after the set at [exerciseIndex] was completed.
     * In a superset, an exercise rest of 0 or less → longest exercise rest;
     * otherwise the exercise's own rest value.
     */
    internal fun restAfter(exerciseIndex: Int): Int {
        val own = exercises[exerciseIndex].restSeconds
        if (isSuperset && own <= 0) {
            // Example: with rests [0, 90, 60], exercise 0 gets 90. If every rest is 0 or less, the
            // result stays 0 or less.
            return exercises.maxOfOrNull { it.restSeconds } ?: own
        }
        return own
    }
}
