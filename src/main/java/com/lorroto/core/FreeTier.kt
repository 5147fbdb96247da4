package com.lorroto.core

import java.time.Instant
import java.time.ZoneId

/**
 * Free-tier limits.
 */
object FreeTier {
    const val BROWSABLE_WEEKS = 9
    const val CUSTOM_EXERCISES = 7
    const val ROUTINES = 2
    /**
     * Long because ZonedDateTime.minusMonths takes a long.
     */
    const val HISTORY_MONTHS = 2L
    const val PROGRESS_WEEKS = 8

    /**
     * Earliest instant the free tier can read/reveal: history starts [HISTORY_MONTHS] calendar
     * months before [now] in [zone]. Boundary is INSIDE — an entry exactly at the window start stays visible.
     */
    fun historyStart(now: Instant, zone: ZoneId): Instant =
        now.atZone(zone).minusMonths(HISTORY_MONTHS).toInstant()

    fun visibleWorkouts(
        workouts: List<CompletedWorkout>,
        isPro: Boolean,
        now: Instant,
        zone: ZoneId,
    ): List<CompletedWorkout> {
        if (isPro) return workouts
        val start = historyStart(now, zone)
        // The comparison is >=, so a workout starting exactly at the window start stays visible.
        return workouts.filter { it.startedAt >= start }
    }

    /** Count of workouts excluded by the free window. */
    fun hiddenWorkoutCount(
        workouts: List<CompletedWorkout>,
        isPro: Boolean,
        now: Instant,
        zone: ZoneId,
    ): Int = workouts.size - visibleWorkouts(workouts, isPro, now, zone).size

    /** Free users selecting a range that isn't free fall back to [StatsRange.MONTHS2]. */
    fun statsRange(selected: StatsRange, isPro: Boolean): StatsRange =
        if (isPro || selected.isFree) selected else StatsRange.MONTHS2

    fun visibleSessions(
        sessions: List<ExerciseSessionStat>,
        isPro: Boolean,
        now: Instant,
        zone: ZoneId,
    ): List<ExerciseSessionStat> {
        if (isPro) return sessions
        val start = historyStart(now, zone)
        return sessions.filter { it.date >= start }
    }

    fun visibleMeasurements(
        history: List<BodyMeasurement>,
        isPro: Boolean,
        now: Instant,
        zone: ZoneId,
    ): List<BodyMeasurement> {
        if (isPro) return history
        val start = historyStart(now, zone)
        return history.filter { it.date >= start }
    }

    /**
     * Free measurement lock: a day is unlocked when it is at or after local midnight of the day
     * the free history window starts on.
     */
    fun isMeasurementDayUnlocked(
        day: Instant,
        isPro: Boolean,
        now: Instant,
        zone: ZoneId,
    ): Boolean {
        if (isPro) return true
        // This truncates to local midnight, so an entry at 09:00 on the start day stays unlocked
        // even when the window starts at 14:00. minusMonths clamps to the month's last valid day
        // when the day-of-month does not exist.
        val windowStart = historyStart(now, zone).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()
        return day >= windowStart
    }

    /** Free users may view progress periods of up to 8 weeks. */
    fun allowsProgressPeriod(weeks: Int, isPro: Boolean): Boolean = isPro || weeks <= 8

    /**
     * Strict <, so with 7 custom exercises a free user is refused the eighth.
     */
    fun canCreateCustomExercise(isPro: Boolean, customExerciseCount: Int): Boolean =
        isPro || customExerciseCount < CUSTOM_EXERCISES

    /**
     * Strict <, so a free user with 2 routines cannot create a third.
     */
    fun canCreateRoutine(isPro: Boolean, routineCount: Int): Boolean =
        isPro || routineCount < ROUTINES
}
