package com.lorroto.core

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A set-per-row spreadsheet export of the workout history: the row order, the column order and values, the
 * `warmup`/`normal`/`dropset`/`failure` set-type vocabulary, the kilogram/kilometre normalisation and the
 * whole-values-without-a-trailing-`.0` number formatting.
 */
object WorkoutCSVExporter {

    /** The fixed header - the workout context first, then one set per row. */
    val columns: List<String> = listOf(
        "title", "start_time", "end_time", "description",
        "exercise_title", "superset_id", "exercise_notes",
        "set_index", "set_type", "weight_kg", "reps", "distance_km", "duration_seconds", "rpe"
    )

    /**
     * Renders the finished workouts as a CSV spreadsheet, newest first - one row per performed set, the
     * workout's context repeated on each of its rows. `exerciseName` resolves a row's exercise to a display
     * name; `timeZone` pins the wall-clock rendering.
     */
    fun csv(
        workouts: List<CompletedWorkout>,
        exerciseName: (String) -> String,
        timeZone: ZoneId = ZoneId.systemDefault()
    ): String {
        // Locale.US keeps month abbreviations the same on every device; the zone lets the
        // formatter render an instant as wall-clock time.
        val stamp = DateTimeFormatter.ofPattern("d MMM uuuu, HH:mm", Locale.US).withZone(timeZone)
        // The header row is always first, so no workouts still yields the header line.
        val rows = mutableListOf(CSV.line(columns))
        // The sort is stable, so workouts with equal start times keep their input order.
        for (workout in workouts.sortedByDescending { it.startedAt }) {
            val context = listOf(
                workout.name,
                stamp.format(workout.startedAt),
                stamp.format(workout.endedAt),
                workout.notes ?: ""
            )
            var supersetId = 0
            for (block in workout.blocks) {
                // Exercises grouped and run together get a shared superset_id; a solo exercise gets "".
                val id = if (block.isSuperset) supersetId.toString() else ""
                // The first superset gets "0". Solo blocks do not use up a number, and numbering
                // restarts for each workout.
                if (block.isSuperset) supersetId++
                for (exercise in block.exercises) {
                    // set_index is zero-based and counts within each exercise.
                    for ((setIndex, completed) in exercise.sets.withIndex()) {
                        val input = completed.actual
                        // Distance is divided by 1000, so 5000 becomes "5".
                        rows.add(
                            CSV.line(
                                context + listOf(
                                    exerciseName(exercise.exerciseId),
                                    id,
                                    exercise.note ?: "",
                                    setIndex.toString(),
                                    setType(completed.type),
                                    number(input.weight),
                                    input.reps?.toString().orEmpty(),
                                    number(input.distance?.let { it / 1000.0 }),
                                    number(input.duration),
                                    number(input.rpe)
                                )
                            )
                        )
                    }
                }
            }
        }
        // The output ends with a newline after the last row.
        return rows.joinToString("\n") + "\n"
    }

    /** Maps a set's [SetType] to the spreadsheet's fixed vocabulary. */
    internal fun setType(type: SetType): String = when (type) {
        SetType.WARMUP -> "warmup"
        SetType.NORMAL -> "normal"
        SetType.DROP -> "dropset"
        SetType.FAILURE -> "failure"
    }

    /** Formats a measured value to 3dp with a whole value shown without a trailing `.0`; empty for null. */
    internal fun number(value: Double?): String {
        // Null gives an empty cell, unlike zero, which prints "0".
        if (value == null) return ""
        val rounded = (value * 1000).swiftRounded() / 1000
        // For example, 80.0 prints as "80" and 62.5 as "62.5".
        return if (rounded == rounded.swiftRounded()) rounded.toLong().toString() else swiftDoubleString(rounded)
    }
}
