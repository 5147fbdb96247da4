package com.lorroto.core

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

/**
 * A routine's hard sets per muscle. A set counts fully for the muscles its exercise lists as
 * primary and at half weight for secondary ones.
 */
object TrainingAnalysis {

    private const val DAY_SECONDS = 86_400L

    /**
     * How many days of history the figure on "This week" draws on.
     *
     * The figure shows what you actually trained lately, not what your saved routines hold. A week
     * without enough sessions in it falls back to the routines instead of showing an empty figure.
     */
    const val LOOKBACK_DAYS = 28

    /** Fewest finished workouts in the lookback window for [recentWeek] to draw a figure. */
    const val MINIMUM_WORKOUTS = 4

    /** Set counts where tips start: below LOW a muscle is undertrained, above HIGH it's overloaded. */
    const val LOW_SETS = 8.0
    const val HIGH_SETS = 25.0

    /** The 10–20 sets-per-week range the tips point to. */
    val recommendedSets = 10..20

    /** The muscles everyone measures progress on — the ones whose counts the tips talk about. */
    val majorMuscles = listOf(
        Muscle.CHEST, Muscle.LATS, Muscle.SHOULDERS,
        Muscle.QUADRICEPS, Muscle.HAMSTRINGS, Muscle.GLUTES, Muscle.BICEPS, Muscle.TRICEPS,
    )
    /** Sessions longer than this many minutes get a tip. */
    const val LONG_SESSION_MINUTES = 90

    /** Sets a muscle needs in one session for that session to count as a training day for it. */
    const val DAY_THRESHOLD = 2.0

    /** Share of a set credited to each secondary muscle of the exercise. */
    const val SECONDARY_SHARE = 0.5

    /** Min overlap (0..1) between a logged workout and a routine's exercises to call it a match. */
    const val MATCH_SHARE = 0.6

    // ── Muscle load ─────────────────────────────────────────────────────────

    /** Hard sets per muscle for one session of [routine], weighted by [shares]. */
    fun sets(routine: Routine, library: (String) -> Exercise?): Map<Muscle, Double> {
        val load = mutableMapOf<Muscle, Double>()
        routine.blocks.flatMap { it.exercises }.forEach { item ->
            val info = library(item.exerciseId) ?: return@forEach
            // Cardio and stretching add no load even when they list muscles.
            if (!counts(info)) return@forEach
            val count = hardSets(item).toDouble()
            shares(info).forEach { (muscle, share) ->
                load[muscle] = (load[muscle] ?: 0.0) + share * count
            }
        }
        return load
    }

    /** Sets other than warm-ups. */
    fun hardSets(item: RoutineExercise): Int = item.sets.count { it.type != SetType.WARMUP }

    /**
     * Cardio and stretching don't load muscles the way weight training does, and their
     * `primaryMuscles` are descriptive — the muscles exercised, not the stress placed on them.
     */
    fun counts(info: Exercise): Boolean =
        info.category != Exercise.Category.CARDIO &&
            info.category != Exercise.Category.STRETCHING

    /**
     * How much of one set each muscle gets: a whole set for primary muscles, [SECONDARY_SHARE]
     * for secondary ones. A muscle listed as both counts as primary.
     */
    fun shares(info: Exercise): Map<Muscle, Double> {
        val share = mutableMapOf<Muscle, Double>()
        info.secondaryMuscles.forEach { share[it] = SECONDARY_SHARE }
        // Primary is written after secondary so it overwrites, which is what makes a muscle listed
        // in both count a whole set; swapping these two lines would demote it to SECONDARY_SHARE.
        info.primaryMuscles.forEach { share[it] = 1.0 }
        return share
    }

    // ── Last week ───────────────────────────────────────────────────────────

    /**
     * Counts a whole week of entries: one routine scheduled twice counts its sets twice.
     *
     * Used where the numbers describe a plan rather than actual training — explicitly chosen
     * entries, or a week of routines never logged against. The figure on "This week" uses
     * [recentWeek] first: what you did, not what you wrote down.
     */
    fun week(entries: List<WeekAnalysis.Entry>, library: (String) -> Exercise?): WeekAnalysis {
        val load = mutableMapOf<Muscle, Double>()
        val days = mutableMapOf<Muscle, Double>()
        var push = 0.0
        var pull = 0.0
        var quads = 0.0
        var hamstrings = 0.0

        entries.forEach { entry ->
            val times = entry.timesPerWeek.toDouble()
            sets(entry.routine, library).forEach { (muscle, n) ->
                load[muscle] = (load[muscle] ?: 0.0) + n * times
                // A day is credited per entry, once for each time it is scheduled. Example: a
                // routine giving chest 3 sets, twice a week, adds 6 sets and 2 days; one giving
                // 1.5 sets adds no day.
                if (n >= DAY_THRESHOLD) days[muscle] = (days[muscle] ?: 0.0) + times
            }
            entry.routine.blocks.flatMap { it.exercises }.forEach { item ->
                val info = library(item.exerciseId) ?: return@forEach
                if (!counts(info)) return@forEach
                // Push, pull, quad and hamstring totals count whole hard sets by primary muscle
                // only, not shares. An exercise with both chest and lats as primary adds to push
                // and pull.
                val hard = hardSets(item) * times
                val primary = info.primaryMuscles.toSet()
                if (Muscle.CHEST in primary) push += hard
                if (Muscle.LATS in primary || Muscle.MIDDLE_BACK in primary) pull += hard
                if (Muscle.QUADRICEPS in primary) quads += hard
                if (Muscle.HAMSTRINGS in primary) hamstrings += hard
            }
        }

        return WeekAnalysis(entries, null, load, days, push, pull, quads, hamstrings)
    }

    /**
     * Your recent training, counted from the workouts you actually finished in the last
     * [LOOKBACK_DAYS] days, scaled to one week. Only completed sets other than warm-ups count.
     *
     * Returns null when there are fewer than [MINIMUM_WORKOUTS] workouts in that window — callers
     * fall back to [week] so the muscle map reflects something.
     */
    fun recentWeek(
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        now: Instant,
    ): WeekAnalysis? {
        // 28 × 86,400 = 2,419,200 seconds. A fixed count of 24-hour days, unlike the calendar
        // months in knownExercises.
        val cutoff = now.minusSeconds(LOOKBACK_DAYS * DAY_SECONDS)
        // Both ends are inclusive; workouts stamped after now are left out.
        val recent = workouts.filter { it.startedAt >= cutoff && it.startedAt <= now }
        // A null here makes callers fall back to week(), whose result carries no workoutsPerWeek.
        if (recent.size < MINIMUM_WORKOUTS) return null

        // With 28 days this is 4.0. Example: 40 completed chest sets in the window become 10 a
        // week.
        val weeks = LOOKBACK_DAYS / 7.0
        val sets = mutableMapOf<Muscle, Double>()
        val days = mutableMapOf<Muscle, Double>()
        var push = 0.0
        var pull = 0.0
        var quads = 0.0
        var hamstrings = 0.0

        recent.forEach { workout ->
            val daily = mutableMapOf<Muscle, Double>()
            workout.exercises.forEach { logged ->
                val info = library(logged.exerciseId) ?: return@forEach
                if (!counts(info)) return@forEach
                // Unlike sets(), only sets marked completed count here, so planned sets left
                // undone add nothing.
                val hard = logged.sets.count { it.isCompleted && it.type != SetType.WARMUP }.toDouble()
                shares(info).forEach { (muscle, share) ->
                    daily[muscle] = (daily[muscle] ?: 0.0) + share * hard
                }
                val primary = info.primaryMuscles.toSet()
                if (Muscle.CHEST in primary) push += hard / weeks
                if (Muscle.LATS in primary || Muscle.MIDDLE_BACK in primary) pull += hard / weeks
                if (Muscle.QUADRICEPS in primary) quads += hard / weeks
                if (Muscle.HAMSTRINGS in primary) hamstrings += hard / weeks
            }
            daily.forEach { (muscle, n) ->
                sets[muscle] = (sets[muscle] ?: 0.0) + n / weeks
                // One qualifying workout adds 1/weeks of a day. Example: chest reaches 2 sets in 6
                // workouts over 28 days, so 6 / 4.0 = 1.5 days a week.
                if (n >= DAY_THRESHOLD) days[muscle] = (days[muscle] ?: 0.0) + 1.0 / weeks
            }
        }

        return WeekAnalysis(
            emptyList(),
            recent.size / weeks,
            sets,
            days,
            push,
            pull,
            quads,
            hamstrings,
        )
    }

    /**
     * Everything the detail screen shows for the routine you opened: the week it sits in, how often
     * the routine counts in it, and the rest of your routines alongside it.
     */
    fun context(
        focus: Routine,
        routines: List<Routine>,
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        now: Instant,
    ): WeekContext {
        val placed = defaultWeek(focus, routines, workouts, now)
        // On the figure: a week scheduled in advance isn't training, so it's only a fallback.
        val analysis = recentWeek(workouts, library, now) ?: week(placed, library)
        return WeekContext(
            analysis,
            placed.firstOrNull { it.routine.id == focus.id }?.timesPerWeek ?: 1,
            placed.filter { it.routine.id != focus.id },
        )
    }

    /**
     * What [analysis] becomes if [edited] replaces [routine] in it, both counted [times] a week:
     * the routine's old sets come out and the edited ones go in. No total drops below zero.
     */
    fun replacing(
        routine: Routine,
        edited: Routine,
        times: Int,
        analysis: WeekAnalysis,
        library: (String) -> Exercise?,
    ): WeekAnalysis {
        // Each side is built from a single entry, so it holds only this routine's share, already
        // multiplied by times.
        val before = week(listOf(WeekAnalysis.Entry(routine, times)), library)
        val after = week(listOf(WeekAnalysis.Entry(edited, times)), library)
        val sets = LinkedHashMap(analysis.sets)
        val days = LinkedHashMap(analysis.days)
        Muscle.entries.forEach { muscle ->
            sets[muscle] = (analysis.sets(muscle) + after.sets(muscle) - before.sets(muscle)).coerceAtLeast(0.0)
            days[muscle] = (analysis.days(muscle) + after.days(muscle) - before.days(muscle)).coerceAtLeast(0.0)
        }
        // copy keeps entries and workoutsPerWeek, so the basis line still describes where the
        // figure came from.
        return analysis.copy(
            sets = sets,
            days = days,
            pushSets = (analysis.pushSets + after.pushSets - before.pushSets).coerceAtLeast(0.0),
            pullSets = (analysis.pullSets + after.pullSets - before.pullSets).coerceAtLeast(0.0),
            quadSets = (analysis.quadSets + after.quadSets - before.quadSets).coerceAtLeast(0.0),
            hamstringSets = (analysis.hamstringSets + after.hamstringSets - before.hamstringSets).coerceAtLeast(0.0),
        )
    }

    /**
     * What changed between two weeks, for the muscles the change reaches. Muscles that moved by
     * less than one set are left out.
     */
    fun changes(before: WeekAnalysis, after: WeekAnalysis): List<MuscleSetChange> =
        Muscle.entries
            .filter { abs(after.sets(it) - before.sets(it)) >= 1.0 }
            // Major muscles in their usual order first, then the rest by raw value.
            .sortedWith(compareBy<Muscle>({ majorMuscles.indexOf(it).let { i -> if (i < 0) 99 else i } }, { it.rawValue }))
            .map { MuscleSetChange(it, before.sets(it), after.sets(it)) }

    /**
     * The week the focused routine sits in, weighted by how often each routine was done over the
     * last [LOOKBACK_DAYS] days, capped at six times a week. A workout counts for its own routine
     * when that routine is known, otherwise for its [bestMatch].
     *
     * With no matched workouts in the window, the focus and up to six other routines each count at
     * the default frequency.
     */
    fun defaultWeek(
        focus: Routine,
        routines: List<Routine>,
        workouts: List<CompletedWorkout>,
        now: Instant,
    ): List<WeekAnalysis.Entry> {
        val cutoff = now.minusSeconds(LOOKBACK_DAYS * DAY_SECONDS)
        // The focus is added when missing, so it is always a candidate and always appears in the
        // result.
        val candidates = if (routines.any { it.id == focus.id }) routines else listOf(focus) + routines
        val known = candidates.map { it.id }.toSet()

        val counts = mutableMapOf<String, Int>()
        workouts.forEach { workout ->
            if (workout.startedAt < cutoff || workout.startedAt > now) return@forEach
            // A routineId that is not among the candidates falls through to bestMatch. A workout
            // matching nothing counts for no routine.
            val routineId = workout.routineId?.takeIf { it in known } ?: bestMatch(workout, candidates)
            routineId?.let { counts[it] = (counts[it] ?: 0) + 1 }
        }
        if (counts.isEmpty()) {
            val others = candidates.filterNot { it.id == focus.id }.take(6)
            // Candidate order is kept, so the result holds the focus plus the first six others in
            // list order.
            return candidates.filter { it.id == focus.id || it in others }.map { WeekAnalysis.Entry(it) }
        }

        return candidates
            .filter { counts[it.id] != null || it.id == focus.id }
            .map { routine ->
                val count = counts[routine.id] ?: 0
                // Example: 8 workouts in 28 days give 8 × 7 / 28 = 2 a week; 30 give 7.5, capped
                // at 6. The focus with no workouts stays in with 0.
                val perWeek = minOf(6, (count * 7.0 / LOOKBACK_DAYS).swiftRounded().toInt())
                WeekAnalysis.Entry(routine, perWeek)
            }
    }

    /**
     * The [defaultWeek] of the first routine. That routine stays in only when it was trained in
     * the last [LOOKBACK_DAYS] days or is the only entry; empty when there are no routines.
     */
    fun trainedRoutines(
        routines: List<Routine>,
        workouts: List<CompletedWorkout>,
        now: Instant,
    ): List<WeekAnalysis.Entry> {
        val focus = routines.firstOrNull() ?: return emptyList()
        val trained = defaultWeek(focus, routines, workouts, now)
        val cutoff = now.minusSeconds(LOOKBACK_DAYS * DAY_SECONDS)
        // A workout counts for the focus by its own routineId or by matching the focus's
        // exercises.
        val lastTrained = workouts.any { workout ->
            workout.startedAt >= cutoff && workout.startedAt <= now &&
                (workout.routineId == focus.id || bestMatch(workout, routines) == focus.id)
        }
        // A lone entry is kept even when untrained, so the result is never emptied here.
        if (lastTrained || trained.size == 1) return trained
        // The first routine wasn't trained recently, so it is left out.
        return trained.filterNot { it.routine.id == focus.id }
    }

    /**
     * The routine a workout most plausibly belongs to: the one whose exercises the workout covers
     * best, if it covers at least [MATCH_SHARE] of them.
     */
    internal fun bestMatch(workout: CompletedWorkout, routines: List<Routine>): String? {
        // Exercises listed with no sets don't count as covered.
        val logged = workout.exercises.filter { it.sets.isNotEmpty() }.map { it.exerciseId }.toSet()
        return routines.mapNotNull { routine ->
            val targeted = routine.exerciseIds.toSet()
            if (targeted.isEmpty()) return@mapNotNull null
            // Coverage is measured against the routine's exercises, so extra logged exercises
            // never lower it. Example: 3 of a routine's 5 exercises logged gives 0.6, a match. On
            // equal shares, maxByOrNull keeps the earlier routine.
            val share = targeted.intersect(logged).size.toDouble() / targeted.size
            if (share >= MATCH_SHARE) routine.id to share else null
        }.maxByOrNull { it.second }?.first
    }

    // ── This routine's recent sessions ───────────────────────────────────────

    /**
     * What it has actually been like to do this routine lately, from up to [limit] of its sessions
     * in the last 90 days: how long it takes, and which parts keep getting skipped.
     *
     * Read out loud as an observation. It says nothing about how much effort you put in on the days
     * you did show up, because that isn't visible.
     */
    fun history(
        of: Routine,
        workouts: List<CompletedWorkout>,
        now: Instant,
        limit: Int = 6,
    ): RoutineHistory {
        // Exercises the workout logged at least one set for.
        fun done(workout: CompletedWorkout): Set<String> =
            workout.exercises.filter { it.sets.isNotEmpty() }.map { it.exerciseId }.toSet()

        val cutoff = now.minusSeconds(90 * DAY_SECONDS)
        val recent = workouts
            .filter { it.routineId == of.id && it.startedAt >= cutoff && it.startedAt <= now }
            .sortedByDescending { it.startedAt }
            .take(limit)
        if (recent.isEmpty()) return RoutineHistory.EMPTY

        val planned = of.exerciseIds.toSet()
        // A part can only be judged from sessions where someone could have done it.
        // `addedAt` is when the part joined the routine. Without it, the first session of this
        // routine that logged the part stands in.
        val addedAt = HashMap<String, Instant>()
        // The fallback searches all workouts, not just the recent ones. A part with neither
        // addedAt nor any logged session gets no entry and is judged against every session.
        of.blocks.flatMap { it.exercises }.forEach { part ->
            addedAt[part.exerciseId] = part.addedAt
                ?: workouts.filter {
                    it.routineId == of.id && part.exerciseId in done(it)
                }.minOfOrNull { it.startedAt }
                ?: return@forEach
        }
        val considered = mutableMapOf<String, Int>()
        val skipped = mutableMapOf<String, Int>()
        val added = mutableMapOf<String, Int>()

        recent.forEach { workout ->
            val done = done(workout)
            planned.forEach { exerciseId ->
                val since = addedAt[exerciseId] ?: Instant.MIN
                // Sessions from before the part joined the routine never count as skipping it.
                if (workout.startedAt >= since) {
                    considered[exerciseId] = (considered[exerciseId] ?: 0) + 1
                    if (exerciseId !in done) skipped[exerciseId] = (skipped[exerciseId] ?: 0) + 1
                }
            }
            // Logged exercises outside the plan are tallied separately as additions.
            done.filter { it !in planned }.forEach { exerciseId ->
                added[exerciseId] = (added[exerciseId] ?: 0) + 1
            }
        }

        return RoutineHistory(
            workouts = recent.size,
            averageMinutes = (recent.sumOf { it.duration } / recent.size / 60.0).swiftRounded().toInt(),
            skipped = skipped,
            considered = considered,
            // Extra exercises count once they show up in at least half of the sessions.
            added = if (recent.size < 2) emptyMap()
                else added.filter { it.value >= (recent.size + 1) / 2 },
        )
    }

    /**
     * Library exercises you've logged in the last three months, most often logged first, at most
     * 40. Custom exercises and ones the library doesn't know are left out.
     */
    fun knownExercises(
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        now: Instant,
        zone: ZoneId,
    ): List<String> {
        // Calendar months in the given zone, not a fixed number of days.
        val cutoff = now.atZone(zone).minusMonths(3).toInstant()
        val counts = mutableMapOf<String, Int>()
        workouts.forEach { workout ->
            if (workout.startedAt < cutoff) return@forEach
            // Each workout listing an exercise adds one, however many sets it logged.
            workout.exercises.forEach { counts[it.exerciseId] = (counts[it.exerciseId] ?: 0) + 1 }
        }
        // isCustom == false drops both custom exercises and ids the library returns null for. Ties
        // sort by id so the order is stable.
        return counts.entries
            .filter { library(it.key)?.isCustom == false }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(40)
            .map { it.key }
    }

    // ── Insights ────────────────────────────────────────────────────────────

    /**
     * Tips on this week and on the focused routine: parts that keep getting skipped, muscles with
     * too few or too many sets, push/pull and quad/hamstring imbalances, muscles trained on only
     * one day, and long sessions.
     */
    fun insights(
        week: WeekAnalysis,
        focus: Routine,
        history: RoutineHistory,
        library: (String) -> Exercise?,
    ): List<TrainingInsight> = buildList {
        // Parts left out of at least half of the (three or more) sessions where they were planned.
        focus.exerciseIds.forEach { exerciseId ->
            val got = history.considered[exerciseId] ?: 0
            val skipped = history.skipped[exerciseId] ?: 0
            // Fewer than three chances is too little to judge. Example: 2 skips in 3 sessions
            // meets 1.5 and gives a tip; 1 in 3 doesn't; 2 in 4 does.
            if (got < 3 || skipped < got / 2.0) return@forEach
            add(TrainingInsight(
                kind = TrainingInsight.Kind.SKIPPED,
                title = t("Often skipped: %1\$s", library(exerciseId)?.name ?: t("This exercise")),
                detail = t(
                    "Left out of %1\$d of your last %2\$d %3\$s workouts. Swap it for something you'll do, or drop it.",
                    skipped, got, focus.name,
                ),
                muscles = emptyList(),
                exerciseId = exerciseId,
            ))
        }
        // All major muscles under LOW_SETS share one tip rather than one each.
        majorMuscles.filter { week.sets(it) < LOW_SETS }.takeIf(List<Muscle>::isNotEmpty)?.let { skipped ->
            add(TrainingInsight(
                kind = TrainingInsight.Kind.LOW_VOLUME,
                title = t("Few sets for %1\$s", list(skipped.map { it.displayName })),
                detail = t(
                    "%1\$s hard sets a week. Most people grow best with about %2\$d–%3\$d per muscle.",
                    week.countsOf(skipped), recommendedSets.first, recommendedSets.last,
                ),
                muscles = skipped,
            ))
        }
        // The floor of 6 keeps small volumes from triggering it. Example: push 9, pull 5: 9 > 7.5,
        // so a tip.
        if (week.pushSets >= 6 && week.pushSets > week.pullSets * 1.5) {
            add(TrainingInsight(
                kind = TrainingInsight.Kind.PUSH_PULL,
                title = t("More pushing than pulling"),
                detail = t(
                    "%1\$s chest sets against %2\$s back sets a week. More rows or pulldowns keep your upper body balanced.",
                    format(week.pushSets), format(week.pullSets),
                ),
                muscles = listOf(Muscle.CHEST, Muscle.LATS),
            ))
        }
        // Example: quads 10, hamstrings 4: 8 < 10, so a tip; hamstrings 5 give 10, no tip.
        if (week.quadSets >= 6 && week.hamstringSets * 2 < week.quadSets) {
            add(TrainingInsight(
                kind = TrainingInsight.Kind.QUADS_HAMSTRINGS,
                title = t("Hamstrings lag behind quads"),
                detail = t(
                    "%1\$s quad sets against %2\$s hamstring sets a week. A curl or a hinge like Romanian deadlifts evens it out.",
                    format(week.quadSets), format(week.hamstringSets),
                ),
                muscles = listOf(Muscle.QUADRICEPS, Muscle.HAMSTRINGS),
            ))
        }
        // Muscles under LOW_SETS are left out here, so they already got the low-volume tip and
        // don't get this one too.
        majorMuscles.filter { week.sets(it) >= LOW_SETS && week.days(it) < 1.5 }.takeIf(List<Muscle>::isNotEmpty)?.let { once ->
            add(TrainingInsight(
                kind = TrainingInsight.Kind.ONCE_A_WEEK,
                title = tp(
                    once.size,
                    "%1\$s is trained once a week",
                    "%1\$s are trained once a week",
                    list(once.map { it.displayName }),
                ),
                detail = t("Spreading the same sets over 2 days usually builds more muscle than one big session."),
                muscles = once,
            ))
        }
        // Strictly above HIGH_SETS; exactly 25 gives no tip.
        majorMuscles.filter { week.sets(it) > HIGH_SETS }.takeIf(List<Muscle>::isNotEmpty)?.let { heavy ->
            add(TrainingInsight(
                kind = TrainingInsight.Kind.HIGH_VOLUME,
                title = t("Lots of sets for %1\$s", list(heavy.map { it.displayName })),
                detail = t(
                    "%1\$s hard sets a week, more than most people recover from. Fewer, harder sets often work better.",
                    week.countsOf(heavy),
                ),
                muscles = heavy,
            ))
        }
        // The longer of the routine's estimate and its measured average.
        val minutes = maxOf(
            (focus.estimatedDuration / 60.0).toInt(),
            history.averageMinutes ?: 0,
        )
        // Strictly more than LONG_SESSION_MINUTES; exactly 90 gives no tip.
        if (minutes > LONG_SESSION_MINUTES) {
            add(TrainingInsight(
                kind = TrainingInsight.Kind.LONG_SESSION,
                title = t("%1\$s takes about %2\$d min", focus.name, minutes),
                detail = t("Supersets and shorter rests on smaller exercises can save time without losing results."),
                muscles = emptyList(),
            ))
        }
    }

    // ── Formatting ──────────────────────────────────────────────────────────

    /** "10", "12.5" — sets are halves once secondary work counts. */
    fun format(sets: Double): String {
        val half = (sets * 2.0).swiftRounded() / 2.0
        // Whole numbers print with no decimal; halves print one decimal.
        if (half == half.swiftRounded()) return half.toInt().toString()
        // Locale.ROOT fixes the dot as separator before localizedDecimal adapts it.
        return localizedDecimal(String.format(Locale.ROOT, "%.1f", half))
    }

    /** Names joined into one readable list. */
    internal fun list(items: List<String>): String = listText(items)

    /** "Chest 10, Lats 12" — the tips name their muscles and say how hard they're hit. */
    private fun WeekAnalysis.countsOf(muscles: List<Muscle>): String =
        muscles.joinToString(t(", ")) { t("%1\$s %2\$s", it.displayName, format(sets(it))) }

    /** One line on what the figure's numbers are based on. */
    fun basis(context: WeekContext): String {
        // Only recentWeek sets workoutsPerWeek, so its presence means the figure comes from logged
        // training. "Last 4 weeks" holds while LOOKBACK_DAYS is 28.
        context.analysis.workoutsPerWeek?.let { perWeek ->
            return t("Last 4 weeks · %1\$s workouts a week", format(perWeek))
        }
        // others never includes the focus, so one is added for it.
        val routineCount = context.others.size + 1
        return tp(routineCount, "From this routine", "From your %1\$d routines", routineCount)
    }

    /** The week, the routine's recent sessions, the tips and the basis line for the detail screen. */
    fun routineInsights(
        focus: Routine,
        routines: List<Routine>,
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        now: Instant,
    ): RoutineInsights {
        val weekContext = context(focus, routines, workouts, library, now)
        // The history window is 90 days, independent of LOOKBACK_DAYS.
        val routineHistory = history(focus, workouts, now)
        return RoutineInsights(
            weekContext,
            routineHistory,
            insights(weekContext.analysis, focus, routineHistory, library),
            basis(weekContext),
        )
    }
}
