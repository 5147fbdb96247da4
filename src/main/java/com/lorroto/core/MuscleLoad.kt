package com.lorroto.core

/**
 * Turns workouts into how much work each muscle got. Pure; no platform dependencies.
 *
 * Model: every set trains the exercise's [Exercise.muscleWeights]. Warm-up sets count at
 * [SECONDARY_WEIGHT]; others count in full. Relaxation exercises ([Exercise.isRelaxation])
 * contribute nothing.
 */
object MuscleLoad {
    /** Warm-up sets count at this fraction of a working set's weight. */
    const val SECONDARY_WEIGHT: Double = 0.25

    /**
     * Raw muscle load. [library] resolves an exercise id to its catalog entry (unknown id → no load).
     * [completedOnly] (default) counts only `isCompleted = true` sets; `false` also counts sets that
     * are not completed yet.
     */
    fun raw(
        blocks: List<SessionBlock>,
        library: (String) -> Exercise?,
        warmupFactor: Double = SECONDARY_WEIGHT,
        completedOnly: Boolean = true,
    ): Map<Muscle, Double> {
        val result = mutableMapOf<Muscle, Double>()
        for (se in blocks.flatMap { it.exercises }) {
            val exercise = library(se.exerciseId) ?: continue
            if (exercise.isRelaxation) continue

            for (set in se.sets) {
                if (completedOnly && !set.isCompleted) continue
                // Example: a muscle weight of 0.8 on a warm-up set at 0.25 adds 0.2.
                val factor = if (set.type == SetType.WARMUP) warmupFactor else 1.0
                for ((muscle, weight) in exercise.muscleWeights) {
                    // A muscle trained by several exercises sums across all of them.
                    result[muscle] = (result[muscle] ?: 0.0) + weight * factor
                }
            }
        }
        return result
    }

    /** Scale so the most-loaded muscle is 1.0. All-zero/empty input → empty map. */
    fun normalized(raw: Map<Muscle, Double>): Map<Muscle, Double> {
        // An empty map has no max, so empty input returns an empty map here.
        val max = raw.values.maxOrNull() ?: return emptyMap()
        // All-zero or negative loads also give an empty map, which keeps the division below from
        // dividing by zero or flipping signs.
        if (max <= 0.0) return emptyMap()
        // Example: {A=4.0, B=2.0} becomes {A=1.0, B=0.5}.
        return raw.mapValues { (_, value) -> value / max }
    }

    /** Intended load of a routine: each planned set's muscle weight summed over all sets, then normalized. */
    fun routine(
        routine: Routine,
        library: (String) -> Exercise?,
        warmupFactor: Double = SECONDARY_WEIGHT,
    ): Map<Muscle, Double> {
        val result = mutableMapOf<Muscle, Double>()
        for (re in routine.blocks.flatMap { it.exercises }) {
            val exercise = library(re.exerciseId) ?: continue
            if (exercise.isRelaxation) continue
            // Every planned set counts here; completion is not checked.
            for (set in re.sets) {
                val factor = if (set.type == SetType.WARMUP) warmupFactor else 1.0
                for ((muscle, weight) in exercise.muscleWeights) {
                    result[muscle] = (result[muscle] ?: 0.0) + weight * factor
                }
            }
        }
        return normalized(result)
    }

    /**
     * Top [count] muscles by load, ties broken deterministically by the muscle's raw value.
     * Works across scales — normalized or raw.
     */
    fun top(values: Map<Muscle, Double>, count: Int): List<Muscle> =
        values
            .filter { it.value > 0.0 }
            .entries
            .sortedWith(compareByDescending<Map.Entry<Muscle, Double>> { it.value }.thenBy { it.key.rawValue })
            .take(count)
            .map { it.key }
}
