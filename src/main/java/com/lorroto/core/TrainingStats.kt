package com.lorroto.core

import java.time.Instant

/**
 * Stats/analytics aggregation over completed workouts. All week arithmetic
 * goes through an explicit [WeekCalendar].
 */
object TrainingStats {

    /** The muscles tracked on the "last trained" map (all but the neck). */
    val trackedMuscles: List<Muscle> = Muscle.entries.filterNot { it == Muscle.NECK }

    /** Volume + session count per calendar week from [from] to [now]. */
    fun weekly(
        workouts: List<CompletedWorkout>,
        from: Instant,
        now: Instant,
        calendar: WeekCalendar,
        library: (String) -> Exercise?,
    ): List<WeekStat> {
        // Every week from the week of from through the week of now gets a zero row first, so weeks
        // without workouts still appear. addingWeeks must move forward, or this loop never ends.
        var cursor = calendar.weekStart(from)
        val end = calendar.weekStart(now)
        val byWeek = linkedMapOf<Instant, WeekStat>()
        while (cursor <= end) {
            byWeek[cursor] = WeekStat(cursor, 0, 0.0, 0.0)
            cursor = calendar.addingWeeks(1, cursor)
        }
        for (workout in workouts) {
            val week = calendar.weekStart(workout.startedAt)
            // Workouts whose week falls outside the pre-filled span are dropped and get no new
            // row.
            val existing = byWeek[week] ?: continue
            byWeek[week] = existing.copy(
                workouts = existing.workouts + 1,
                volume = existing.volume + workout.volume(library),
                duration = existing.duration + workout.duration,
            )
        }
        return byWeek.values.sortedBy { it.weekStart }
    }

    /** Consecutive weeks with ≥1 workout, ending this week (or last week if this one has none). */
    fun weekStreak(workouts: List<CompletedWorkout>, now: Instant, calendar: WeekCalendar): Int {
        val weeks = workouts.map { calendar.weekStart(it.startedAt) }.toSet()
        var cursor = calendar.weekStart(now)
        var streak = 0
        // A week with no workouts yet does not break the streak, because counting starts from last
        // week instead. Example: workouts in the two previous weeks and none this week give 2.
        if (cursor !in weeks) cursor = calendar.addingWeeks(-1, cursor)
        while (cursor in weeks) {
            streak += 1
            cursor = calendar.addingWeeks(-1, cursor)
        }
        return streak
    }

    /** Muscle → most recent working session date. Relaxation work never grants
     *  muscle credit. Max-merge, so it's order-independent. */
    fun lastTrained(
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
    ): Map<Muscle, Instant> {
        val latest = mutableMapOf<Muscle, Instant>()
        for (workout in workouts) {
            for (ex in workout.exercises) {
                // Exercises with only warm-up sets grant no muscle credit.
                val logged = ex.sets.filter { it.type != SetType.WARMUP }
                if (logged.isEmpty()) continue
                val def = library(ex.exerciseId) ?: continue
                if (def.isRelaxation) continue
                for (m in def.primaryMuscles) {
                    val current = latest[m]
                    // Only a strictly later instant replaces the stored one, which keeps the
                    // result independent of input order.
                    if (current == null || workout.startedAt > current) latest[m] = workout.startedAt
                }
            }
        }
        return latest
    }

    /** Tracked muscles untrained for over [days] days. Never-trained
     *  muscles sort last; those tie-break by name. */
    fun neglected(
        lastTrained: Map<Muscle, Instant>,
        now: Instant,
        calendar: WeekCalendar,
        days: Int = 10,
    ): List<NeglectedMuscle> {
        val cutoff = calendar.addingDays(-days.toLong(), now)
        return trackedMuscles.mapNotNull { m ->
            val last = lastTrained[m]
            // Instant.MIN puts never-trained muscles below any cutoff. A muscle trained exactly at
            // the cutoff is not neglected.
            if ((last ?: Instant.MIN) < cutoff) NeglectedMuscle(m, last) else null
        }.sortedWith { a, b ->
            val (la, lb) = a.last to b.last
            when {
                la != null && lb != null -> la.compareTo(lb)
                la == null && lb == null -> a.muscle.displayName.compareTo(b.muscle.displayName)
                la != null -> -1 // trained muscles come first
                else -> 1
            }
        }
    }

    /** Most-trained exercises as distinct sessions, by count then id.
     *  Dedupes within a session and ignores warm-up-only rows. */
    fun topExercises(workouts: List<CompletedWorkout>, limit: Int = 8): List<TopExercise> {
        val counter = mutableMapOf<String, Int>()
        for (workout in workouts) {
            val ids = workout.exercises
                .filter { it.sets.any { s -> s.type != SetType.WARMUP } }
                .map { it.exerciseId }
            // The set counts an exercise once per workout, even when it appears in several rows.
            for (id in ids.toSet()) counter[id] = (counter[id] ?: 0) + 1
        }
        return counter.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { TopExercise(it.key, it.value) }
    }

    /** Normalized intensity per muscle over the given workouts. */
    fun muscleLoad(
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        warmupFactor: Double,
    ): Map<Muscle, Double> {
        val aggregate = mutableMapOf<Muscle, Double>()
        for (workout in workouts) {
            for ((m, value) in MuscleLoad.raw(workout.blocks, library, warmupFactor)) {
                aggregate[m] = (aggregate[m] ?: 0.0) + value
            }
        }
        return MuscleLoad.normalized(aggregate)
    }

    /**
     * Resolve a [selected] window and the in-range workouts inside it.
     * A range without a start resolves to the earliest workout (or `now` when empty).
     */
    fun dashboard(
        selected: StatsRange,
        isPro: Boolean,
        workouts: List<CompletedWorkout>,
        now: Instant,
        calendar: WeekCalendar,
        library: (String) -> Exercise?,
    ): StatsDashboard {
        val range = FreeTier.statsRange(selected, isPro)
        // An open range with no workouts starts at now, which yields a single week row.
        val start = range.start(now, calendar) ?: workouts.minOfOrNull { it.startedAt } ?: now
        val inRange = workouts.filter { it.startedAt >= start }
        // The streak uses all workouts rather than inRange, so a shorter range never shortens it.
        val summary = StatsSummary(
            inRange.size,
            inRange.sumOf { it.duration },
            inRange.sumOf { it.volume(library) },
            weekStreak(workouts, now, calendar),
        )
        // The first week row covers only workouts on or after start, because inRange is already
        // cut there.
        val weeks = weekly(inRange, start, now, calendar, library)
        return StatsDashboard(range, start, inRange, summary, weeks)
    }
}
