package com.lorroto.core

import java.time.ZoneId

/**
 * Parses the Strong app's CSV export.
 *
 * Strong stores one row per **set** in a single long table. The workout / exercise structure
 * is reconstructed from the rows: rows sharing a workout name + timestamp belong to the same
 * workout (and get folded in by [WorkoutBuilder]'s key), and consecutive rows for the same
 * lift become one exercise.
 *
 * Strong-specific behavior worth knowing:
 * - `weight` is assumed to be in the chosen [unit] and is converted to kilograms.
 * - The duration is the **entire workout**, repeated on every row, so it's taken from the
 *   row that first creates the workout.
 * - `set order` can be "rest timer", which is dropped rather than becoming a set.
 */
object StrongImporter {
    /** Timestamp formats tried, in order. */
    val dateFormats: List<String> = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "dd/MM/yyyy HH:mm",
        "MM/dd/yyyy HH:mm",
    )

    fun parse(
        text: String,
        unit: WeightUnit = WeightUnit.KG,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ImportedWorkout> {
        val builder = WorkoutBuilder()

        for (row in CSV.records(text)) {
            // Rows whose date fits none of the formats are skipped, so their sets are lost.
            val started = WorkoutImporter.date(row["date"], dateFormats, zone) ?: continue
            val exerciseName = row["exercise name"]?.ifEmpty { null } ?: continue
            val setOrder = row["set order"].orEmpty().trimSwiftWhitespace()
            // Rest-timer rows are dropped before any workout is created, so they never start a
            // workout or become a set.
            if (setOrder.lowercase() == "rest timer") continue

            // Name plus start time is the key, so same-named workouts at different times stay
            // separate.
            val key = "${row["workout name"].orEmpty()}|$started"

            val index = builder.index(key) {
                // A missing, unparsable or zero duration falls back to one hour.
                val duration = parseDuration(row["duration"]) ?: 3600.0 // 1h fallback
                ImportedWorkout(
                    title = row["workout name"] ?: "Workout",
                    start = started,
                    end = started.plusSecondsDouble(duration),
                    notes = row["workout notes"]?.ifEmpty { null },
                    exercises = emptyList(),
                )
            }

            val set = ImportedSet(
                type = when (setOrder.uppercase()) {
                    "W" -> SetType.WARMUP
                    "D" -> SetType.DROP
                    "F" -> SetType.FAILURE
                    else -> SetType.NORMAL
                },
                weightKg = WorkoutImporter.number(row["weight"])?.let(unit::toKg),
                reps = WorkoutImporter.number(row["reps"])?.toInt(),
                distanceKm = WorkoutImporter.number(row["distance"]),
                durationSeconds = WorkoutImporter.number(row["seconds"]),
                rpe = WorkoutImporter.number(row["rpe"]),
            )

            val workout = builder.get(index)
            // Only back-to-back rows merge. A lift that comes back after a different exercise
            // becomes a new exercise entry.
            if (workout.exercises.lastOrNull()?.name == exerciseName) {
                builder.appendSet(index, set)
            } else {
                builder.appendExercise(
                    index,
                    ImportedExercise(
                        exerciseName,
                        null,
                        row["notes"]?.ifEmpty { null },
                        listOf(set),
                    ),
                )
            }
        }

        return builder.sorted()
    }

    private val scannedNumber = Regex("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")

    /**
     * `1h 44m 54s`, `20m 0s`, `7m 17s`, or plain `3600` → seconds.
     *
     * Scans the string: skip whitespace, read a number, take the letters that follow it as
     * the unit, tie anything unmarked to "m", and step past tokens that aren't numbers so a
     * stray word can't stall the scan.
     */
    fun parseDuration(s: String?): Double? {
        val trimmed = s?.trimSwiftWhitespace() ?: return null
        if (trimmed.isEmpty()) return null
        // A bare number → seconds.
        swiftDouble(trimmed)?.let { return it.takeIf { v -> v > 0 } }

        var total = 0.0
        var i = 0
        while (true) {
            i = skipWhitespace(trimmed, i)
            if (i >= trimmed.length) break
            // The match must begin at i. A non-numeric character there falls through to the
            // one-character step below.
            val match = scannedNumber.matchAt(trimmed, i)
            val value = match?.value?.toDoubleOrNull()
            if (match != null && value != null) {
                i = match.range.last + 1
                i = skipWhitespace(trimmed, i)
                val start = i
                while (i < trimmed.length && trimmed[i].isLetter()) i++
                val unit = if (i > start) trimmed.substring(start, i) else "m" // unmarked tail ties to minutes
                // Only the first letter counts, so "min" is minutes. Example: "1h 44m 54s" gives
                // 3600 + 2640 + 54 = 6294.
                total += when (unit.lowercase().first()) {
                    'h' -> value * 3600
                    's' -> value
                    else -> value * 60
                }
            } else i += 1
        }
        // A zero total returns null, so the caller uses its fallback.
        return total.takeIf { it > 0 }
    }

    private fun skipWhitespace(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isWhitespace()) i += 1
        return i
    }
}
