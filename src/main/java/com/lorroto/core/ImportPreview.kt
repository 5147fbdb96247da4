/*
 * Summarizes a parsed workout file before import. create walks every workout's exercises to total
 * set counts per exercise name, counts the workouts that WorkoutImporter.isDuplicate flags against
 * existing start times, and orders names by set count. The getters then derive totals and the
 * first and last start from the stored list.
 */
package com.lorroto.core

import java.time.Instant

/**
 * Summary of a parsed file.
 */
data class ImportPreview(
    val source: WorkoutSource,
    val workouts: List<ImportedWorkout>,
    val duplicates: Int,
    /** Distinct exercise names with their set counts, most-logged first. */
    val names: List<NameCount>,
) {
    data class NameCount(val name: String, val sets: Int)

    val totalSets get() = workouts.sumOf { it.setCount }

    /**
     * duplicates counts a subset of workouts, so this is never negative.
     */
    val importableCount get() = workouts.size - duplicates

    val firstStart get() = workouts.firstOrNull()?.start

    val lastStart get() = workouts.lastOrNull()?.start

    companion object {
        fun create(parsed: ParsedWorkoutFile, existingStarts: Collection<Instant>): ImportPreview {
            // linkedMapOf keeps first-seen order, and the stable sort below keeps that order among
            // names with equal counts.
            val setCounts = linkedMapOf<String, Int>()
            for (workout in parsed.workouts) for (exercise in workout.exercises) {
                setCounts[exercise.name] = (setCounts[exercise.name] ?: 0) + exercise.sets.size
            }
            return ImportPreview(
                source = parsed.source,
                workouts = parsed.workouts,
                duplicates = parsed.workouts.count { WorkoutImporter.isDuplicate(it, existingStarts) },
                names = setCounts.entries
                    .sortedByDescending { it.value }
                    .map { NameCount(it.key, it.value) },
            )
        }
    }
}
