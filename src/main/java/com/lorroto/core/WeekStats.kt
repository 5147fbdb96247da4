package com.lorroto.core

import java.time.Instant
import kotlin.math.max
import kotlin.math.min

object WeekStats {

    // ── week math ─────────────────────────────────────────────────

    /** The `offset`-th week start; 0 = the current week (same-weekday calendar math). */
    fun weekStart(offset: Int, now: Instant, calendar: WeekCalendar): Instant =
        calendar.addingWeeks(offset.toLong(), calendar.weekStart(now))

    /** Workouts inside the given week `[start, start + 7 days)`. */
    fun workouts(weekOffset: Int, workouts: List<CompletedWorkout>, now: Instant, calendar: WeekCalendar): List<CompletedWorkout> {
        val start = weekStart(weekOffset, now, calendar)
        // End is seven local days later, so a DST week keeps all its days; the range is half-open.
        val end = calendar.addingDays(7, start)
        return workouts.filter { it.startedAt >= start && it.startedAt < end }
    }

    /** Navigation depth in weeks, from the oldest logged week. Free tier: 8 prior weeks + current;
     *  Pro: 104 weeks. Empty history still gives 4 weeks. */
    fun browsableWeeks(workouts: List<CompletedWorkout>, isPro: Boolean, now: Instant, calendar: WeekCalendar): Int {
        // Empty history returns 4 before any cap, for free and Pro alike.
        val earliest = workouts.minOfOrNull { it.startedAt } ?: return 4
        val cap = if (isPro) 104 else 9
        // +1 counts the current week. Earliest 10 days before this week's start: 1 whole week + 1
        // = 2, raised to 4 below.
        val historyWeeks = calendar.weeksBetween(earliest, weekStart(0, now, calendar)).toInt() + 1
        // Clamp to [4, cap]: 30 history weeks give 9 on free, 30 on Pro.
        return min(cap, max(4, historyWeeks))
    }

    // ── aggregation ─────────────────────

    fun volume(of: CompletedWorkout, library: (String) -> Exercise?): Double = of.volume(library)

    /** Normalised muscle load of one workout. */
    fun muscles(of: CompletedWorkout, library: (String) -> Exercise?, warmupFactor: Double): Map<Muscle, Double> =
        MuscleLoad.normalized(MuscleLoad.raw(of.blocks, library, warmupFactor))

    /** The seven calendar-day starts beginning at `weekStart`. */
    fun days(weekStart: Instant, calendar: WeekCalendar): List<Instant> =
        (0 until 7).map { calendar.addingDays(it.toLong(), weekStart) }

    /** Everything summarised for one browsed week. */
    fun summary(
        offset: Int,
        workouts: List<CompletedWorkout>,
        now: Instant,
        calendar: WeekCalendar,
        library: (String) -> Exercise?,
        warmupFactor: Double,
    ): WeekSummary {
        val start = weekStart(offset, now, calendar)
        val done = this.workouts(offset, workouts, now, calendar)
        // Weekly total = sum of the per-workout raw muscle loads.
        val total = mutableMapOf<Muscle, Double>()
        // Raw loads are summed first and normalised once, so a heavy workout outweighs a light
        // one.
        for (workout in done) {
            for ((muscle, load) in MuscleLoad.raw(workout.blocks, library, warmupFactor)) {
                total[muscle] = (total[muscle] ?: 0.0) + load
            }
        }
        return WeekSummary(
            weekStart = start,
            workouts = done,
            duration = done.sumOf { it.duration },
            volume = done.sumOf { it.volume(library) },
            muscles = MuscleLoad.normalized(total),
            days = days(start, calendar).map { day ->
                WeekDay(
                    date = day,
                    trained = done.any { calendar.isSameDay(it.startedAt, day) },
                    isToday = calendar.isSameDay(day, now),
                )
            },
        )
    }
}
