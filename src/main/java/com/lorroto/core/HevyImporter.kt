/*
 * Turns CSV rows, one set per row, into imported workouts. Rows with the same title and start time
 * go into one workout. Back-to-back sets of the same exercise join one exercise. The builder
 * returns the finished workouts sorted.
 */
package com.lorroto.core

import java.time.Instant
import java.time.ZoneId

object HevyImporter {
    val dateFormats = listOf("d MMM yyyy, HH:mm", "d MMM yyyy, H:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")

    fun parse(text: String, zone: ZoneId = ZoneId.systemDefault()): List<ImportedWorkout> {
        val builder = WorkoutBuilder()
        for (row in CSV.records(text)) {
            // A row with no parseable start or an empty exercise title is skipped.
            val start = WorkoutImporter.date(row["start_time"], dateFormats, zone) ?: continue
            val name = row["exercise_title"]?.takeIf { it.isNotEmpty() } ?: continue
            // A missing end falls back to start, and maxOf below keeps end from coming before
            // start.
            val end = WorkoutImporter.date(row["end_time"], dateFormats, zone) ?: start
            val key = "${row["title"].orEmpty()}|$start"
            val index = builder.index(key) {
                ImportedWorkout(row["title"] ?: "Workout", start, maxOf(end, start), row["description"]?.ifEmpty { null }, emptyList())
            }

            // Kilograms take precedence over pounds, and kilometres over miles; the pound and mile
            // values are converted with exact factors.
            val set = ImportedSet(
                type = setType(row["set_type"]),
                weightKg = WorkoutImporter.number(row["weight_kg"]) ?: WorkoutImporter.number(row["weight_lbs"])?.times(0.45359237),
                reps = WorkoutImporter.number(row["reps"])?.toInt(),
                distanceKm = WorkoutImporter.number(row["distance_km"]) ?: WorkoutImporter.number(row["distance_miles"])?.times(1.609344),
                durationSeconds = WorkoutImporter.number(row["duration_seconds"]),
                rpe = WorkoutImporter.number(row["rpe"]),
            )
            val supersetValue = row["superset_id"]?.ifEmpty { null }
            val setIndex = WorkoutImporter.number(row["set_index"])?.toInt()
            val last = builder.get(index).exercises.lastOrNull()
            // A set joins the previous exercise when the name repeats, unless set_index is 0,
            // which starts a new entry; a missing set_index counts as a continuation.
            if (last?.name == name && setIndex != 0) {
                builder.appendSet(index, set)
            } else {
                builder.appendExercise(index, ImportedExercise(name, supersetValue, row["exercise_notes"]?.ifEmpty { null }, listOf(set)))
            }
        }
        return builder.sorted()
    }

    /**
     * Matching ignores case; unknown or missing values become NORMAL.
     */
    fun setType(value: String?): SetType = when (value?.lowercase()) {
        "warmup", "warm-up", "warm_up" -> SetType.WARMUP
        "failure" -> SetType.FAILURE
        "drop", "drop_set", "dropset" -> SetType.DROP
        else -> SetType.NORMAL
    }
}
