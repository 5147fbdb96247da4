package com.lorroto.core

import java.time.Instant
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Return-from-break ramp-up ("ease back in").
 *
 * A lifter returning after a layoff gets a suggestion below the last working
 * weight, scaled by the length of the break. Longer breaks also trim the
 * working sets and spread the climb back to the old weight over several
 * sessions.
 *
 * Pure and deterministic: the break is recomputed from the muscle's session
 * history, never stored.
 *
 * A muscle counts as trained on a workout only when that workout gave it at
 * least two completed non-warm-up sets of weighted, non-timed work from
 * exercises that are neither cardio nor stretching.
 */
public object EaseBackIn {

    /** A return closer than this many days still gets its sets trimmed. */
    public const val FEWER_SETS_DAYS: Int = 7

    /** Breaks shorter than this get no ramp-up. */
    public const val MINIMUM_BREAK: Int = 14

    /** How many days after the return an earlier break still drives a rebuild. */
    public const val REBUILD_WINDOW: Int = 120

    /** The rule for a break of [days] days, or null when the break is too short to count. */
    public fun rule(days: Int): Rule? = when {
        // Tiers by break length: 14–28 days keep 90%, 29–60 keep 80%, 61–120 keep 70%, and longer
        // breaks keep 60%. For example, a 45-day break gives 80%, one set fewer, and a 3-session
        // climb.
        days < MINIMUM_BREAK -> null
        days < 29 -> Rule(0.90, SetsCut.NONE, 1)
        days < 61 -> Rule(0.80, SetsCut.ONE, 3)
        days < 121 -> Rule(0.70, SetsCut.ONE, 4)
        else -> Rule(0.60, SetsCut.HALF, 6)
    }

    /** [share] is the fraction of the last working weight kept; [setsCut]
     *  trims working sets; [rebuildSessions] is how many sessions the climb
     *  back to the old weight is spread over. */
    public data class Rule(val share: Double, val setsCut: SetsCut, val rebuildSessions: Int)

    /** How the working sets are trimmed. */
    public enum class SetsCut { NONE, ONE, HALF }

    /** Working sets left after a rule's cut. A cut never goes below two sets
     *  (or below the planned count when fewer than two were planned). */
    public fun sets(planned: Int, cut: SetsCut): Int = when (cut) {
        SetsCut.NONE -> planned
        // 4 planned becomes 3, 3 becomes 2, and 2 stays 2. A single planned set stays 1.
        SetsCut.ONE -> max(min(planned, 2), planned - 1)
        // Half rounds up, so 5 becomes 3 and 4 becomes 2. The two-set floor keeps 3 at 2.
        SetsCut.HALF -> max(min(planned, 2), (planned + 1) / 2)
    }

    /** A break length phrased in days, whole weeks or whole months. */
    public fun describe(days: Int): String = when {
        // Weeks and months are floored: 45 days reads as 6 weeks, and 75 days as 2 months.
        days < 2 * FEWER_SETS_DAYS -> tp(days, "%1\$d day", "%1\$d days", days)
        days < 60 -> tp(days / 7, "%1\$d week", "%1\$d weeks", days / 7)
        else -> tp(days / 30, "%1\$d month", "%1\$d months", days / 30)
    }

    /** Muscle → start times of the workouts that trained it, oldest first. */
    public fun weightedDays(
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
    ): Map<Muscle, List<Instant>> {
        val days = mutableMapOf<Muscle, MutableList<Instant>>()
        // Workouts are sorted first so each muscle's list comes out oldest first.
        for (workout in workouts.sortedBy { it.startedAt }) {
            // Sets are summed per muscle across all of the workout's exercises. Two exercises with
            // one set each still reach the two-set threshold.
            val counted = mutableMapOf<Muscle, Double>()
            for (slot in workout.exercises) {
                val info = library(slot.exerciseId) ?: continue
                if (!countsForTraining(info)) continue
                if (!info.loadKind.usesWeight || info.loadKind == LoadKind.TIMED) continue
                val sets = slot.sets.count { it.isCompleted && it.type != SetType.WARMUP }.toDouble()
                for (muscle in info.primaryMuscles) counted[muscle] = (counted[muscle] ?: 0.0) + sets
            }
            // Each muscle gets a workout's start time at most once, because the sets are summed
            // into a map first.
            for ((muscle, sets) in counted) if (sets >= 2) days.getOrPut(muscle) { mutableListOf() }.add(workout.startedAt)
        }
        return days
    }

    /** An exercise's trained days: the union over its primary muscles, sorted and without duplicates. */
    public fun days(info: Exercise, weighted: Map<Muscle, List<Instant>>): List<Instant> =
        info.primaryMuscles.flatMap { weighted[it] ?: emptyList() }.toSet().sorted()

    /**
     * Truncates, so 13.9 days counts as 13 and stays under the 14-day minimum.
     */
    private fun daysBetween(from: Instant, to: Instant): Int = (secondsBetween(from, to) / 86_400.0).toInt()

    /** A break-ramped prescription for the next workout, or null when no
     *  ramp-up applies. [history] holds one exercise's sessions; [muscleDays]
     *  comes from [days].
     *
     *  - A break since the muscle was last trained (or, without any trained
     *    day, since the last session) → the break-length ease-in.
     *  - A recent return from an earlier break → a stepwise rebuild toward the
     *    weight lifted before that break.
     *  - The exercise itself untouched for [EXERCISE_BREAK] days → a light
     *    ease-in flagged as fallback. */
    public fun suggest(
        history: List<ProgressionHistoryEntry>,
        muscleDays: List<Instant>,
        now: Instant,
        range: IntRange?,
        kind: LoadKind,
        step: Double,
        barWeight: Double,
        workingSets: Int,
    ): ProgressionSuggestion? {
        if (kind !in listOf(LoadKind.BARBELL, LoadKind.DUMBBELL, LoadKind.PLATE_LOADED, LoadKind.STACK, LoadKind.BODYWEIGHT)) return null
        // Only sessions strictly before now count.
        val counted = history.filter { it.date < now }.sortedByDescending { it.date }
        // Sessions with no completed working set are dropped, so "last" is the latest session that
        // has real work.
        val sessions = counted
            .map { ProgressionHistoryEntry(it.date, it.sets.filter { s -> s.isCompleted && s.type != SetType.WARMUP }) }
            .filter { s -> s.sets.isNotEmpty() }
        val last = sessions.firstOrNull() ?: return null
        val top = Progression.topSets(last.sets) ?: return null
        val trained = muscleDays.filter { it < now }.sorted()
        val lastTrained = trained.lastOrNull()
        // With no trained day, the break is measured from this exercise's last session.
        val daysOff = daysBetween(lastTrained ?: last.date, now)

        // Coming back from a break: the ease-in scaled by break length.
        rule(daysOff)?.let { applied ->
            return suggestEaseIn(step, kind, barWeight, range, workingSets, applied, daysOff, top, false, true)
        }

        // Already returned: find the latest break that still falls inside the
        // rebuild window and climb back toward the weight lifted before it.
        val gaps = (trained + now).zipWithNext()
        // The last pair ends at now. It is shorter than the minimum, because the ease-in above did
        // not apply. A single trained day yields no pairs.
        val rebuild = gaps.filter { (start, end) ->
            val d = daysBetween(start, end)
            d >= MINIMUM_BREAK && daysBetween(end, now) <= REBUILD_WINDOW
        }.lastOrNull()
        if (rebuild != null) {
            val (breakStart, returnDay) = rebuild
            val priorRule = rule(daysBetween(breakStart, returnDay))
            if (returnDay < now && priorRule != null) {
                val daysOff = daysBetween(breakStart, returnDay)
                // Sessions run newest first, so this is the latest session on or before the break
                // began.
                val priorEntry = sessions.firstOrNull { it.date <= breakStart }
                val prior = priorEntry?.let { Progression.topSets(it.sets) }
                if (prior != null) {
                    val afterReduction = sessions.filter { it.date >= returnDay }
                    // This exercise has not been done since the return: ease in from the pre-break
                    // weight. Sets are trimmed only in the first week back.
                    if (afterReduction.isEmpty()) return suggestEaseIn(step, kind, barWeight, range, workingSets, priorRule, daysOff, prior, false, daysBetween(returnDay, now) < FEWER_SETS_DAYS)
                    val minReps = top.reps.minOrNull()
                    // A rebuild needs the current top below the pre-break weight (0.01 absorbs
                    // rounding), at most rebuildSessions + 2 sessions since the return, and reps
                    // at the bottom of the range or better.
                    if (prior.weight > 0 && top.weight < prior.weight - 0.01 && afterReduction.size <= priorRule.rebuildSessions + 2 && minReps != null && minReps >= (range?.first ?: 1)) {
                        val notches = max(priorRule.rebuildSessions + 1 - afterReduction.size, 1)
                        // Example: prior 100, top 72.5, step 2.5, 3 notches. 72.5 + 27.5/3 =
                        // 81.67, which floors to 80.
                        val midway = floor(min(prior.weight, top.weight + max(step, (prior.weight - top.weight) / notches)) / step) * step
                        // If flooring lands at or below the current top, add one step, capped at
                        // the pre-break weight.
                        val weight = if (midway > top.weight) midway else min(prior.weight, top.weight + step)
                        val sets = if (daysBetween(returnDay, now) < FEWER_SETS_DAYS && priorRule.setsCut != SetsCut.NONE) sets(workingSets, priorRule.setsCut) else null
                        // An unchanged set count is not suggested.
                        val liftedSets = if (sets != null && sets != workingSets) sets else null
                        return ProgressionSuggestion.create(ProgressionSuggestion.Kind.REBUILD, weight, range?.first ?: minReps, null, top.weight, top.reps, range = range)
                            .copy(sets = liftedSets, breakDays = daysOff, fullWeight = prior.weight, sessionsLeft = if (weight >= prior.weight) 0 else max(notches - 1, 1))
                    }
                    // A rebuild break in the window ends here, so the exercise-break fallback
                    // below is not reached.
                    return null
                }
                return null
            }
        }

        // The exercise itself has not been done for a long time.
        val daysOffExercise = daysBetween(last.date, now)
        if (daysOffExercise >= EXERCISE_BREAK) return suggestEaseIn(step, kind, barWeight, range, workingSets, Rule(0.90, SetsCut.NONE, 1), daysOffExercise, top, true, false)
        return null
    }

    /** Days since the exercise's own last session that call for a fallback ease-in. */
    public const val EXERCISE_BREAK: Int = 28

    /** Build the ease-in suggestion off a last working weight. */
    private fun suggestEaseIn(
        step: Double, kind: LoadKind, barWeight: Double, range: IntRange?, workingSets: Int,
        rule: Rule, daysOff: Int, top: Progression.TopSets, fallback: Boolean, cutSets: Boolean,
    ): ProgressionSuggestion {
        // Floored to the step: 102.5 × 0.9 = 92.25 becomes 90 with a 2.5 step. A top weight of
        // zero or less gives no weight.
        var weight = if (top.weight > 0) floor(top.weight * rule.share / step) * step else null
        // Example: top 25, share 0.6 gives 15, raised to a 20 bar. It is never raised above the
        // top weight itself.
        if (weight != null && kind == LoadKind.BARBELL) weight = max(weight, min(barWeight, top.weight)) // a bar stays at least a bar
        val suggestion = ProgressionSuggestion.create(
            ProgressionSuggestion.Kind.EASE_IN, weight, range?.first ?: top.reps.minOrNull(), null,
            if (top.weight > 0) top.weight else null, top.reps, range = range,
        )
        val sets = if (cutSets && rule.setsCut != SetsCut.NONE) sets(workingSets, rule.setsCut) else null
        // An unchanged set count is not suggested.
        val liftedSets = if (sets != null && sets != workingSets) sets else null
        return suggestion.copy(
            sets = liftedSets, breakDays = daysOff, fullWeight = if (top.weight > 0) top.weight else null,
            sessionsLeft = rule.rebuildSessions, exerciseOnly = fallback,
        )
    }

    /** Exercise ids that may be skipped on a return day after a break of at
     *  least 61 days in a routine planned over 75 minutes: lead exercises of
     *  non-superset, non-compound blocks whose primary muscles are all covered
     *  by earlier blocks. */
    public fun optional(routine: Routine, breakDays: Int, library: (String) -> Exercise?): List<String> {
        // 75 minutes is compared in seconds.
        if (breakDays < 61 || routine.estimatedDuration <= 75 * 60) return emptyList()
        val touched = mutableSetOf<Muscle>()
        val skips = mutableListOf<String>()
        for (block in routine.blocks) {
            val members = block.exercises.mapNotNull { library(it.exerciseId) }
            val lead = block.exercises.firstOrNull()
            val info = members.firstOrNull()
            // Supersets, and blocks whose first known exercise is cardio or stretching, are never
            // skipped. All their members' muscles count as covered.
            if (!block.isSuperset && lead != null && info != null && countsForTraining(info)) {
                val muscles = info.primaryMuscles.toSet()
                // Compound lifts and exercises with no primary muscles are always kept.
                if (muscles.isNotEmpty() && touched.containsAll(muscles) && info.mechanic != Exercise.Mechanic.COMPOUND) {
                    skips.add(lead.exerciseId)
                    continue // a skipped block covers nothing new
                }
                // A kept block covers only its lead exercise's muscles.
                touched.addAll(muscles)
                continue
            }
            touched.addAll(members.flatMap { it.primaryMuscles })
        }
        return skips
    }

    private fun countsForTraining(info: Exercise): Boolean =
        info.category != Exercise.Category.CARDIO && info.category != Exercise.Category.STRETCHING
}
