package com.lorroto.core.ai

import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseHistoryEntry
import com.lorroto.core.Routine
import com.lorroto.core.SetType

/**
 * Suggests a starting weight for the exercise brought in or adjusted by each `swap`, `reps` or
 * `add` change in a review. Results are keyed by exercise id and rep count (see [key]).
 *
 * The suggestion comes from that exercise's own history for the rep count. The exercise library,
 * history and bar weight are supplied by the caller. A change without an exercise to look up or
 * without a reps target is skipped, as is an exercise that does not use weight.
 */
object ReviewWeights {
    fun key(id: String, reps: Int): String = "$id#$reps"

    fun lookup(
        changes: List<RoutineChange>,
        routine: Routine,
        library: (String) -> Exercise?,
        barWeight: Double,
        history: (String) -> List<ExerciseHistoryEntry>,
    ): Map<String, Double> {
        val existing = routine.blocks.flatMap { it.exercises }
        val result = mutableMapOf<String, Double>()
        fun lookup(exerciseId: String?, reps: Int) {
            if (exerciseId == null) return
            val exercise = library(exerciseId) ?: return
            if (!exercise.loadKind.usesWeight) return
            val weight = StartingWeight.suggest(history(exerciseId), reps, 2, exercise.loadKind, barWeight)
                ?: return
            // A later change with the same id and reps overwrites this entry.
            result[key(exerciseId, reps)] = weight
        }
        for (c in changes) {
            when (c.kind) {
                // Falls back to 10 reps when the replaced exercise isn't in the routine or has
                // only warmup sets.
                RoutineChange.Kind.SWAP -> {
                    // Reps of the replaced exercise's first working set.
                    val reps = existing.firstOrNull { it.exerciseId == c.exerciseId }
                        ?.sets?.firstOrNull { it.type != SetType.WARMUP }?.target?.reps ?: 10
                    lookup(c.newExerciseId, reps)
                }
                RoutineChange.Kind.REPS -> {
                    // A reps change without repsMin gets no suggestion. Otherwise the midpoint is
                    // rounded up, e.g. 8–11 gives 10.
                    val lo = c.repsMin ?: continue
                    // A missing repsMax, or one below repsMin, counts as repsMin.
                    lookup(c.exerciseId, (lo + maxOf(c.repsMax ?: lo, lo) + 1) / 2)
                }
                RoutineChange.Kind.ADD -> {
                    // With no range given, this is 8–12, giving 10. repsMin 15 alone gives 15.
                    val lo = c.repsMin ?: 8
                    lookup(c.newExerciseId, (lo + maxOf(c.repsMax ?: maxOf(lo, 12), lo) + 1) / 2)
                }
                else -> Unit
            }
        }
        return result
    }
}
