/*
 * Builds a progress report for the last N weeks ending at now, using pure functions that take the
 * exercise lookup as a parameter. Workouts inside that window drive the per-exercise trends, the
 * consistency figures and the muscle balance. Workouts before the window only supply an earlier
 * best for each exercise. The full history feeds break detection, and body measurements are
 * compared from a baseline to the latest reading. Each lift's status comes from the relative
 * change between its start and end values, and after that from how many sessions have passed since
 * its best.
 */
package com.lorroto.core

import java.time.Instant
import kotlin.math.floor

/** Berechnet den Fortschritts-Bericht aus absolvierten Einheiten und
 *  Körpermessungen — reine Funktionen. */
object ProgressAnalysis {

    /** Zeiträume, die der Bericht anbietet (Wochen). */
    val periods: List<Int> = listOf(4, 8, 12)

    /** Nur diese Belastungsarten bekommen einen Leistungsverlauf. */
    private val trackedLoadKinds = setOf(
        LoadKind.BARBELL, LoadKind.DUMBBELL, LoadKind.PLATE_LOADED, LoadKind.STACK, LoadKind.BODYWEIGHT
    )

    /** Baut den Bericht aus allen absolvierten Einheiten + Messungen. */
    fun report(
        weeks: Int,
        workouts: List<CompletedWorkout>,
        measurements: List<BodyMeasurement>,
        library: (String) -> Exercise?,
        now: Instant
    ): ProgressReport {
        // For weeks = 4 the window starts 28 days (2,419,200 s) before now and includes both ends.
        // It is sorted because lift reads the first and last sessions, and consistency measures
        // gaps between neighbouring dates.
        val start = now.plusSecondsDouble(-weeks * 7.0 * DAY_SECONDS)
        val window = workouts.filter { it.startedAt >= start && it.startedAt <= now }
            .sortedBy { it.startedAt }
        // Strictly before start, so no workout is counted both as history and as window data;
        // workouts after now land in neither list.
        val before = workouts.filter { it.startedAt < start }
        return ProgressReport(
            weeks,
            start,
            exercises(window, before, library),
            consistency(window, start, now, weeks),
            muscles(window, start, weeks, library),
            body(measurements, start, now),
            breaks(workouts, start, now, library)
        )
    }

    /** Trainingspausen von mindestens 14 Tagen zwischen den gewichteten
     *  Trainingstagen des gesamten Verlaufs, dazu eine noch laufende Pause
     *  bis jetzt. */
    internal fun breaks(
        workouts: List<CompletedWorkout>,
        start: Instant,
        now: Instant,
        library: (String) -> Exercise?
    ): List<TrainingBreak> {
        // Days from all groups are merged, deduplicated, stripped of future days and sorted
        // ascending, so zipWithNext compares consecutive training days.
        val weighted = EaseBackIn.weightedDays(workouts, library).values.flatten().toSet()
            .filter { it <= now }.sorted()
        return weighted.zipWithNext().mapNotNull { (from, to) ->
            // nur Pausen, die nach Beginn des Berichtszeitraums enden
            if (to <= start) return@mapNotNull null
            // Fractional days; a 14.0-day gap qualifies, and toInt truncates, so 20.6 days is
            // reported as 20.
            val days = secondsBetween(from, to) / DAY_SECONDS
            if (days >= 14) TrainingBreak(from, to, days.toInt()) else null
        } + (weighted.lastOrNull()?.let { last ->
            val days = secondsBetween(last, now) / DAY_SECONDS
            // The open break from the last weighted day up to now has no end date.
            if (days >= 14) listOf(TrainingBreak(last, null, days.toInt())) else emptyList()
        } ?: emptyList())
    }

    // MARK: – Einzelne Übungen

    internal fun exercises(
        workouts: List<CompletedWorkout>,
        before: List<CompletedWorkout>,
        library: (String) -> Exercise?
    ): List<LiftProgress> {
        val byExercise = mutableMapOf<String, MutableList<ExerciseHistoryEntry>>()
        for (workout in workouts) {
            for (exercise in workout.exercises) {
                // Incomplete and warmup sets are dropped, and an exercise with none left does not
                // count as a session.
                val sets = exercise.sets.filter { it.isCompleted && it.type != SetType.WARMUP }
                if (sets.isEmpty()) continue
                byExercise.getOrPut(exercise.exerciseId) { mutableListOf() }
                    .add(ExerciseHistoryEntry(workout.startedAt, sets))
            }
        }
        // Most-trained exercises come first, ties go by id ascending, and the list is capped at
        // 20.
        return byExercise.mapNotNull { (id, sessions) ->
            lift(id, sessions, before, library)
        }.sortedWith(
            compareByDescending<LiftProgress> { it.sessions }.thenBy { it.exerciseId }
        ).take(20)
    }

    private fun lift(
        id: String,
        sessions: List<ExerciseHistoryEntry>,
        before: List<CompletedWorkout>,
        library: (String) -> Exercise?
    ): LiftProgress? {
        if (sessions.size < 2) return null          // ein Punkt ist keine Linie
        val exercise = library(id) ?: return null
        if (exercise.loadKind !in trackedLoadKinds) return null

        // Reps are tracked only if no set in the window has a positive weight; a single weighted
        // set switches the whole exercise to 1RM values, and sessions without weighted sets then
        // yield no level.
        val byReps = exercise.loadKind == LoadKind.BODYWEIGHT &&
            sessions.none { entry -> entry.sets.any { (it.actual.weight ?: 0.0) > 0.0 } }
        val points = sessions.mapNotNull { entry ->
            level(entry.sets, byReps)?.let { LiftProgress.Point(entry.date, it) }
        }
        // Sessions without a level have been dropped, so the two-point minimum is checked again
        // here.
        if (points.size < 2) return null
        val values = points.map { it.value }

        // Start-/Endwert: ab 4 Punkten der bessere der ersten bzw. letzten zwei Einheiten
        val firstValue = if (values.size >= 4) maxOf(values[0], values[1]) else values[0]
        val lastValue = if (values.size >= 4) maxOf(values[values.size - 1], values[values.size - 2]) else values[values.size - 1]
        // Einheiten seit dem (ersten) Bestwert im Zeitraum
        val bestSoFar = values.max()
        // indexOf finds the first occurrence: values [100, 110, 105, 110] give best 110 at index 1
        // and sinceBestByRun = 4 − 1 − 1 = 2.
        val achieved = values.indexOf(bestSoFar).coerceAtLeast(0)
        val sinceBestByRun = values.size - 1 - achieved
        // Pre-window sessions are scored in the same reps or 1RM mode as the window, so
        // previousBest is comparable; it is null when none of them yields a level.
        val beforeSets = before.flatMap { workout ->
            workout.exercises.filter { it.exerciseId == id }.map { exercise ->
                exercise.sets.filter { it.isCompleted && it.type != SetType.WARMUP }
            }
        }
        val previousBest = beforeSets.mapNotNull { level(it, byReps) }.maxOrNull()
        // The guard keeps a zero start value from dividing. First 100 and last 103 give 0.03,
        // which is improving; last 95 gives −0.05, which is dropping.
        val relative = if (firstValue > 0) (lastValue - firstValue) / firstValue else 0.0
        // Order decides ties: a lift with under three points and no earlier history is NEW even if
        // it rose, and the trend thresholds win over the stall count.
        val status = when {
            points.size < 3 && previousBest == null -> LiftProgress.Status.NEW
            relative >= 0.025 -> LiftProgress.Status.IMPROVING
            relative <= -0.05 -> LiftProgress.Status.DROPPING
            sinceBestByRun >= 3 -> LiftProgress.Status.STALLED
            else -> LiftProgress.Status.STEADY
        }

        // The 0.01 margin keeps an equal best with rounding noise from counting as a new record.
        val reachedNewBest = previousBest != null && bestSoFar > previousBest + 0.01
        // Summaries and top-set weights use the first and last raw sessions, which may differ from
        // the first and last points; for rep-tracked lifts the weights are null.
        return LiftProgress(
            id,
            points,
            byReps,
            firstValue,
            lastValue,
            status,
            sinceBestByRun,
            reachedNewBest,
            summary(sessions.first().sets, byReps),
            summary(sessions.last().sets, byReps),
            if (byReps) null else Progression.topSets(sessions.first().sets)?.weight,
            if (byReps) null else Progression.topSets(sessions.last().sets)?.weight
        )
    }

    /** Leistungswert einer Einheit: beste Wdh. bei Körpergewicht, sonst das
     *  beste geschätzte 1RM über alle Sätze. */
    internal fun level(sets: List<SessionSet>, byReps: Boolean): Double? {
        // Reps mode: the highest rep count, or null if no set recorded reps.
        if (byReps) return sets.mapNotNull { it.actual.reps }.maxOrNull()?.toDouble()
        return sets.mapNotNull { set ->
            val weight = set.actual.weight
            val reps = set.actual.reps
            // Only sets with a positive weight and 1 to 15 reps get an estimate; the result is
            // null if none qualifies.
            if (weight != null && weight > 0 && reps != null && reps in 1..15) {
                OneRepMax.estimate(weight, reps)
            } else null
        }.maxOrNull()
    }

    /** Lesbare Satz-Zusammenfassung im Format „Gewicht×Wdh." (bei Körpergewicht
     *  „BW×Wdh."), durch Kommas getrennt — für die Anzeige, nicht für Berechnungen. */
    internal fun summary(sets: List<SessionSet>, byReps: Boolean): String {
        return sets.joinToString(separator = ", ") { set ->
            val reps = set.actual.reps?.toString() ?: "–"
            val weight = set.actual.weight
            // A null or zero weight, or reps mode, gives the bodyweight label. A whole weight
            // prints without decimals (100.0 → "100"), and missing reps print as "–".
            if (byReps || weight == null || weight == 0.0) {
                "${tc("bodyweight", "BW")}×$reps"
            } else {
                "${if (weight == weight.swiftRounded()) weight.toLong().toString() else swiftDoubleString(weight)}×$reps"
            }
        }
    }

    // MARK: – Konstanz und Ausgewogenheit

    internal fun consistency(
        workouts: List<CompletedWorkout>,
        start: Instant,
        now: Instant,
        weeks: Int
    ): Consistency {
        // A workout is placed in a week bucket by the whole weeks since start: day 10 gives 10 / 7
        // ≈ 1.43, so bucket 1.
        val weekIndexes = workouts.map { (secondsBetween(start, it.startedAt) / (7 * DAY_SECONDS)).toInt() }
        // A workout exactly at now with weeks = 4 falls into bucket 4, a fifth bucket, so the
        // count is capped at weeks below.
        val weeksTouched = weekIndexes.toSet().size
        // start and now bracket the dates, so the gaps before the first and after the last workout
        // count; with no workouts the longest gap is the whole window, such as 28 days.
        val dates = (listOf(start) + workouts.map { it.startedAt } + listOf(now))
        val gaps = dates.zipWithNext { a, b -> secondsBetween(a, b) / DAY_SECONDS }
        val longestGap = gaps.maxOrNull() ?: 0.0
        return Consistency(
            workouts.size,
            workouts.size.toDouble() / maxOf(weeks, 1),
            minOf(weeksTouched, weeks),
            weeks,
            floor(longestGap).toInt()
        )
    }

    /** Sätze je Muskel und Woche, getrennt nach erster und zweiter Hälfte
     *  des Zeitraums. */
    internal fun muscles(
        workouts: List<CompletedWorkout>,
        start: Instant,
        weeks: Int,
        library: (String) -> Exercise?
    ): List<MuscleTrend> {
        // Midpoint of the window; a workout exactly at it counts toward the later half.
        val half = start.plusSecondsDouble(7.0 * weeks * DAY_SECONDS / 2.0)
        val earlier = mutableMapOf<Muscle, Double>()
        val later = mutableMapOf<Muscle, Double>()
        for (workout in workouts) {
            for (exercise in workout.exercises) {
                val set = library(exercise.exerciseId) ?: continue
                // Exercises that are unknown or rejected by TrainingAnalysis.counts add nothing to
                // either half.
                if (!TrainingAnalysis.counts(set)) continue
                val count = exercise.sets.count { it.isCompleted && it.type != SetType.WARMUP }
                val target = if (workout.startedAt < half) earlier else later
                for ((muscle, share) in TrainingAnalysis.shares(set)) {
                    // Each muscle gets its share times the working-set count: share 0.5 with 4
                    // sets adds 2.
                    target[muscle] = (target[muscle] ?: 0.0) + share * count
                }
            }
        }
        // Totals become sets per week of each half: 10 sets in the first half of a 4-week window
        // give 10 / 2 = 5.
        val halfWeeks = weeks.toDouble() / 2
        // Every major muscle gets a trend, with 0.0 where it was not trained.
        return TrainingAnalysis.majorMuscles.map { muscle ->
            MuscleTrend(muscle, (earlier[muscle] ?: 0.0) / halfWeeks, (later[muscle] ?: 0.0) / halfWeeks)
        }
    }

    // MARK: – Körpermesswerte

    internal val bodySites = listOf(
        MeasurementSite.WEIGHT, MeasurementSite.BODY_FAT, MeasurementSite.WAIST,
        MeasurementSite.CHEST, MeasurementSite.BICEPS_RIGHT, MeasurementSite.THIGH_RIGHT, MeasurementSite.HIPS
    )

    /** Veränderung je Messstelle (zuletzt vor Beginn oder zuerst im Zeitraum → zuletzt). */
    internal fun body(
        measurements: List<BodyMeasurement>,
        start: Instant,
        now: Instant
    ): List<BodyChange> {
        val changes = mutableListOf<BodyChange>()
        for (site in bodySites) {
            // Readings for one site up to now, oldest first, so the first and last lookups are
            // chronological.
            val series = measurements.filter { it.site == site && it.date <= now }.sortedBy { it.date }
            val last = series.lastOrNull() ?: continue
            if (last.date < start) continue                  // nichts gemessen im Zeitraum
            // The baseline is the last reading at or before start, otherwise the first one inside
            // the window. Readings on day −3, 5 and 20 use day −3 as the baseline.
            val first = series.lastOrNull { it.date <= start } ?: series.firstOrNull { it.date >= start }
            // The same id on both ends means only one usable reading, so there is no change to
            // report.
            if (first == null || first.id == last.id) continue
            changes.add(BodyChange(site, first.value, last.value))
        }
        return changes
    }

    /**
     * Seconds per day as a Double, so divisions give fractional days instead of rounding early.
     */
    private const val DAY_SECONDS = 86_400.0
    /** Relativer Anstieg, ab dem eine Übung als aufwärts gilt. */
    const val IMPROVING = 0.025
    /** Relativer Abfall, ab dem eine Übung als rückläufig gilt. */
    const val DROPPING = 0.05
    /** Einheiten ohne neuen Bestwert, ab denen eine Übung als stagnierend gilt. */
    const val STALL_SESSIONS = 3
}
