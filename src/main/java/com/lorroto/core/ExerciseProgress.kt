/*
 * Turns the completed-workout log into per-exercise progress in three steps meant to run in order:
 * history picks the newest workouts containing the exercise and merges their sets, sessions
 * reduces each entry to working-set stats sorted oldest first, and records picks the best session
 * for each measurement. No state is kept between calls, and each step returns new lists.
 */
package com.lorroto.core

import kotlin.math.max

/**
 * Derives an exercise's latest-first history from the completed-workout log. Pure — takes the
 * workouts and an exercise id.
 */
object ExerciseProgress {
    /**
     * Every completed set of [exerciseId], newest workout first, capped at [limit], as one
     * [ExerciseHistoryEntry] per workout.
     */
    fun history(
        workouts: List<CompletedWorkout>,
        exerciseId: String,
        limit: Int = 50,
    ): List<ExerciseHistoryEntry> =
        workouts
            .filter { workout -> workout.exercises.any { it.exerciseId == exerciseId } }
            .sortedByDescending { it.startedAt }
            .take(limit)
            .map { workout ->
                val sets = workout.exercises.filter { it.exerciseId == exerciseId }.flatMap { it.sets }
                // Several entries for the same exercise in one workout are merged, so two blocks
                // of 3 sets give one entry with 6 sets.
                ExerciseHistoryEntry(workout.startedAt, sets)
            }

    /**
     * One stat per history entry that had non-warmup sets, oldest first.
     */
    fun sessions(history: List<ExerciseHistoryEntry>, exercise: Exercise): List<ExerciseSessionStat> =
        history.mapNotNull { entry ->
            val workingSets = entry.sets.filter { it.type != SetType.WARMUP }
            // A workout with only warmup sets yields no stat rather than an all-zero one.
            if (workingSets.isEmpty()) {
                null
            } else {
                var stats = ExerciseSessionStat(
                    date = entry.date,
                    heaviest = 0.0,
                    estimatedOneRepMax = 0.0,
                    bestSet = null,
                    volume = 0.0,
                    totalReps = 0,
                    mostReps = 0,
                    longestDuration = 0.0,
                )
                for (set in workingSets) {
                    // Missing reps count as zero, so that set adds nothing to volume or total
                    // reps, and a missing weight is treated as a zero load.
                    val load = set.actual.weight ?: 0.0
                    val reps = set.actual.reps ?: 0
                    val rm = OneRepMax.estimate(load, reps)
                    // Every argument reads the previous stats, so the estimated max and bestSet
                    // always change together, and the strict comparison keeps the earlier set on a
                    // tie.
                    stats = stats.copy(
                        heaviest = max(stats.heaviest, load),
                        estimatedOneRepMax = if (rm > stats.estimatedOneRepMax) rm else stats.estimatedOneRepMax,
                        bestSet = if (rm > stats.estimatedOneRepMax) set.actual else stats.bestSet,
                        volume = stats.volume + LoadDisplay.effectiveLoad(load, exercise.loadKind, exercise.isUnilateral) * reps,
                        totalReps = stats.totalReps + reps,
                        mostReps = max(stats.mostReps, reps),
                        longestDuration = max(stats.longestDuration, set.actual.duration ?: 0.0),
                    )
                }
                stats
            }
        }.sortedBy { it.date }

    /**
     * The single best session for a measurement, ignoring sessions whose value fails [positive].
     */
    private fun <T : Comparable<T>> best(
        list: List<ExerciseSessionStat>,
        value: (ExerciseSessionStat) -> T,
        positive: (T) -> Boolean,
    ): ExerciseRecord<T>? =
        list.filter { positive(value(it)) }
            .maxByOrNull(value)
            ?.let { ExerciseRecord(value(it), it.date) }

    /**
     * Each measurement is picked on its own, so the records may come from different sessions. On a
     * tie maxByOrNull keeps the first match, which is the oldest session when the list comes from
     * sessions. A value of zero never becomes a record.
     */
    fun records(sessions: List<ExerciseSessionStat>): ExerciseRecords = ExerciseRecords(
        heaviest = best(sessions, { it.heaviest }, { it > 0 }),
        estimatedOneRepMax = best(sessions, { it.estimatedOneRepMax }, { it > 0 }),
        bestVolume = best(sessions, { it.volume }, { it > 0 }),
        mostReps = best(sessions, { it.mostReps }, { it > 0 }),
        longestDuration = best(sessions, { it.longestDuration }, { it > 0 }),
    )
}
