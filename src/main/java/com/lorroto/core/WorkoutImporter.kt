package com.lorroto.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.time.temporal.TemporalAccessor
import java.time.temporal.TemporalQueries
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

object WorkoutImporter {
    /** Timestamps closer than this are the same session. */
    const val DUPLICATE_WINDOW_SECONDS: Double = 120.0

    /**
     * Per-file import: sniff header tokens, route to the matching parser, reject empties.
     */
    fun parse(
        text: String,
        strongUnit: WeightUnit = WeightUnit.KG,
        zone: ZoneId = ZoneId.systemDefault(),
    ): ParsedWorkoutFile {
        // Only the first 2000 characters are scanned, so header columns beyond them are never
        // seen.
        val cols = header(text)
        val format: WorkoutSource
        val workouts: List<ImportedWorkout>
        // Hevy is tested first, so a header holding both column pairs is imported as Hevy.
        if ("exercise_title" in cols && "start_time" in cols) {
            format = WorkoutSource.HEVY
            workouts = HevyImporter.parse(text, zone)
        } else if ("exercise name" in cols && "set order" in cols) {
            format = WorkoutSource.STRONG
            workouts = StrongImporter.parse(text, strongUnit, zone)
        } else {
            throw ImportError.UnrecognizedFormat
        }

        // A recognized file that yields no workouts is an error, never an empty result.
        if (workouts.isEmpty()) throw ImportError.Empty
        return ParsedWorkoutFile(format, workouts)
    }

    /** Lowercased column names from the first line. */
    fun header(text: String): List<String> =
        CSV.parse(text.take(2000)).firstOrNull().orEmpty().map { it.lowercase().trimSwiftWhitespace() }

    /** Numeric fields arrive with either "." or "," as the decimal separator. */
    fun number(string: String?): Double? =
        string?.trimSwiftWhitespace()?.takeIf { it.isNotEmpty() }?.replace(",", ".")?.let(::swiftDouble)

    /**
     * Shared across threads; a race may build a pattern's formatter twice, and either equivalent
     * copy is kept.
     */
    private val formatters = ConcurrentHashMap<String, DateTimeFormatter>()

    /**
     * ISO-8601 fallback: second precision, with an offset written as a literal `Z` for 00:00.
     */
    private val iso: DateTimeFormatter =
        DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd'T'HH:mm:ss")
            .appendOffset("+HH:MM", "Z")
            .toFormatter(Locale.US)
            // STRICT so a nonexistent calendar date throws instead of rolling past a
            // field range.
            .withResolverStyle(ResolverStyle.STRICT)

    /**
     * First format that parses, read in `zone`; falls back to the ISO-8601 formatter,
     * which carries its own offset.
     */
    fun date(
        string: String?,
        formats: List<String>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? {
        val cleaned = string?.trimSwiftWhitespace()?.takeIf { it.isNotEmpty() } ?: return null
        for (pattern in formats) {
            val parsed =
                try {
                    formatter(pattern).parse(cleaned)
                } catch (_: DateTimeParseException) {
                    continue
                }
            // A pattern without date fields, such as time only, cannot fix an instant, so the next
            // pattern is tried.
            val day = parsed.query(TemporalQueries.localDate()) ?: continue
            // With no time fields the instant is local midnight of that day in zone.
            return LocalDateTime.of(day, parsed.query(TemporalQueries.localTime()) ?: LocalTime.MIDNIGHT)
                .atZone(zone)
                .toInstant()
        }
        return try {
            // Zone is ignored here: the instant comes from the offset written in the string.
            iso.parse(cleaned, Instant::from)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /** Case-insensitive, cached per pattern. */
    private fun formatter(pattern: String): DateTimeFormatter =
        formatters.getOrPut(pattern) {
            DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendPattern(prolepticYears(pattern))
                .toFormatter(Locale.US)
                // STRICT rejects a nonexistent calendar date outright instead of
                // spilling its overflow into the next field.
                .withResolverStyle(ResolverStyle.STRICT)
        }

    /**
     * Swaps year-of-era `y` for proleptic year `u`, since STRICT resolving needs an era for
     * `y`. Letters inside `'...'` are literal text and are left alone.
     */
    private fun prolepticYears(pattern: String): String {
        // E.g. "dd MMM yyyy 'by'" becomes "dd MMM uuuu 'by'"; a doubled '' toggles twice and
        // leaves the state unchanged.
        var quoted = false
        return pattern.map { ch ->
            if (ch == '\'') quoted = !quoted
            if (ch == 'y' && !quoted) 'u' else ch
        }.joinToString("")
    }

    /**
     * Strictly less than: starts exactly 120 seconds apart are not duplicates.
     */
    fun isDuplicate(workout: ImportedWorkout, existingStarts: Collection<Instant>): Boolean =
        existingStarts.any { abs(secondsBetween(workout.start, it)) < DUPLICATE_WINDOW_SECONDS }

    /** The non-duplicates, in their original order. */
    fun fresh(workouts: List<ImportedWorkout>, existingStarts: Collection<Instant>): List<ImportedWorkout> =
        buildList {
            // Only stored starts are checked, so two workouts in this batch a minute apart are
            // both kept.
            for (workout in workouts) {
                if (!isDuplicate(workout, existingStarts)) add(workout)
            }
        }
}
