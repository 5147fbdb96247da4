/*
 * Models one exercise in a workout as an immutable value, and applies or discards its progression
 * suggestion. applySuggestion trims surplus working sets and overwrites pending ones, then sets
 * suggestionApplied. dropSuggestion clears the suggestion and its flag together, returning a copy
 * or the unchanged instance.
 */
package com.lorroto.core

import kotlinx.serialization.Serializable

/**
 * One exercise executed during a workout.
 */
@Serializable
data class SessionExercise(
    @Serializable(with = UuidStringSerializer::class)
    val id: String = newUuid(),
    val exerciseId: String,
    val sets: List<SessionSet>,
    val note: String? = null,
    val barWeight: Double? = null,
    val restSeconds: Int? = null,
    @Serializable(with = UuidStringSerializer::class)
    val routineExerciseId: String? = null,
    val suggestion: ProgressionSuggestion? = null,
    val suggestionApplied: Boolean? = null
) {
    val completedSets: List<SessionSet> get() = sets.filter { it.isCompleted }

    @Suppress("MagicNumber")
    fun applySuggestion(): SessionExercise {
        val s = suggestion ?: return this
        var newSets = sets.toMutableList()
        // Removes the last uncompleted working set until at most max(target, 1) working sets
        // remain. With target 3 and five working sets, two are removed; the loop stops early if
        // only completed ones are left.
        s.sets?.let { target ->
            while (newSets.count { it.type != SetType.WARMUP } > maxOf(target, 1)) {
                val lastNonWarmup = newSets.indexOfLast { it.type != SetType.WARMUP && !it.isCompleted }
                if (lastNonWarmup >= 0) {
                    newSets.removeAt(lastNonWarmup)
                } else break
            }
        }
        for (i in newSets.indices) {
            val set = newSets[i]
            // Warmup and already completed sets keep their recorded values.
            if (set.type == SetType.WARMUP || set.isCompleted) continue
            // A null suggestion field keeps the set's current value for that field.
            val newActual = set.actual.let { a ->
                a.copy(
                    weight = s.weight ?: a.weight,
                    reps = s.reps ?: a.reps,
                    duration = s.duration ?: a.duration
                )
            }
            newSets[i] = set.copy(actual = newActual)
        }
        return copy(sets = newSets, suggestionApplied = true)
    }

    // Clears a non-ease-in suggestion when a working set is changed, or completed before the suggestion was applied.
    internal fun dropSuggestion(setIndex: Int, completed: Boolean = false, changed: Boolean = false): SessionExercise {
        // Ease-in suggestions and out-of-range indexes leave the exercise unchanged.
        if (suggestion == null || suggestion.isEaseIn || setIndex < 0 || setIndex >= sets.size) return this
        val isWarmup = sets[setIndex].type == SetType.WARMUP
        if (isWarmup) return this

        // Completing a set after applying keeps the suggestion, but any change drops it.
        val dropBecauseCompleted = completed && suggestionApplied != true
        if (dropBecauseCompleted || changed) {
            return copy(suggestion = null, suggestionApplied = null)
        }
        return this
    }
}
