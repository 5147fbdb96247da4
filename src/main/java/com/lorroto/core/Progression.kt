package com.lorroto.core

import kotlin.math.ceil
import kotlin.math.floor

object Progression {

    /** A rep range such as "8–10 reps" at the very start of a note. */
    private val noteRange = Regex("""^\d+–\d+ reps""")

    /**
     * The exercise's rep range: its own min/max, else a range at the start of the note,
     * else one built from the first working set's target.
     */
    fun range(item: RoutineExercise): IntRange? {
        val min = item.repsMin
        if (min != null && min > 0) return min..maxOf(item.repsMax ?: min, min)

        // Strips the trailing " reps" and splits on the en dash. A malformed or reversed range
        // falls through to the set target.
        noteRange.find(item.note ?: "")?.value?.dropLast(5)?.split("–")?.mapNotNull { it.toIntOrNull() }?.let {
            if (it.size == 2 && it[0] > 0 && it[1] >= it[0]) {
                return it[0]..it[1]
            }
        }

        val reps = item.sets.firstOrNull { it.type != SetType.WARMUP }?.target?.reps
        if (reps == null || reps <= 0) return null
        // A target of 9 gives 9..12, and a target of 5 gives 5..7, since the width is at least 2.
        return reps..reps + maxOf(2, reps / 3)
    }

    /**
     * Suggests the next target from [history], in any order. With [stall] above zero an
     * increase is only suggested once the last [stall] sessions brought no progress;
     * before that there is no suggestion at all.
     */
    fun suggest(
        history: List<ProgressionHistoryEntry>,
        range: IntRange?,
        kind: LoadKind,
        step: Double,
        barWeight: Double = 20.0,
        stall: Int = 0,
    ): ProgressionSuggestion? {
        // Sessions with no completed working sets are dropped, so they never count toward a stall
        // or as the previous session.
        val sessions = history.sortedByDescending { it.date }
            .map { it.sets.filter { set -> set.isCompleted && set.type != SetType.WARMUP } }
            .filter { it.isNotEmpty() }

        val out = suggest(sessions, range, kind, step, barWeight) ?: return null
        if (stall <= 0 || !out.isIncrease) return out
        // Only increases are held back. Every other suggestion passes through unchanged.
        return if (stalled(sessions, stall, kind)) out.copy(stalled = stall) else null
    }

    internal fun stalled(sessions: List<List<SessionSet>>, count: Int, kind: LoadKind): Boolean {
        // Comparing count pairs needs count + 1 sessions. With fewer, an increase is withheld.
        if (sessions.size <= count) return false
        return (0 until count).none { progressed(sessions[it], sessions[it + 1], kind) }
    }

    /** The top set moved, or it didn't and you did more — that counts. Timed work counts total time. */
    internal fun progressed(newer: List<SessionSet>, older: List<SessionSet>, kind: LoadKind): Boolean {
        if (kind == LoadKind.TIMED) {
            fun total(set: List<SessionSet>) = set.sumOf { it.actual.duration ?: 0.0 }
            return total(newer) > total(older)
        }
        val a = topSets(newer) ?: return false
        // An older session with no top sets counts as beaten by any newer one that has some.
        val b = topSets(older) ?: return true
        return if (a.weight == b.weight) a.reps.sum() > b.reps.sum() else a.weight > b.weight
    }

    /** [sessions] newest first. */
    internal fun suggest(
        sessions: List<List<SessionSet>>,
        range: IntRange?,
        kind: LoadKind,
        step: Double,
        barWeight: Double,
    ): ProgressionSuggestion? {
        val last = sessions.firstOrNull() ?: return null

        if (kind == LoadKind.CARDIO) return null

        if (kind == LoadKind.TIMED) {
            val shortest = last.mapNotNull { it.actual.duration }.filter { it > 0.0 }.minOrNull() ?: return null
            val extra = if (shortest >= 60) 10 else 5
            return ProgressionSuggestion.create(
                kind = ProgressionSuggestion.Kind.LONGER,
                duration = shortest + extra,
                lastDuration = shortest,
            )
        }

        val range = range ?: return null
        val top = topSets(last) ?: return null
        val floor = top.reps.minOrNull() ?: return null
        // Bodyweight keeps a zero weight. Other kinds with zero weight get null and never get a
        // heavier suggestion.
        val weight = if (kind == LoadKind.BODYWEIGHT) top.weight else top.weight.takeIf { it > 0 }

        if (floor >= range.last) {
            if (weight == null) return null
            var up = top.weight + step
            // 10 + 2.5 on a 20 bar becomes 20.
            if (kind == LoadKind.BARBELL) up = maxOf(up, barWeight)
            return ProgressionSuggestion.create(
                kind = ProgressionSuggestion.Kind.HEAVIER,
                weight = up,
                reps = range.first,
                lastWeight = weight, lastReps = top.reps,
                range = range,
            )
        }

        if (floor < range.first) {
            val previous = sessions.getOrNull(1)?.let { topSets(it) }
            val before = previous?.reps?.minOrNull()

            // Deloads only after two sessions in a row below range at the same nonzero weight. A
            // single miss keeps the weight.
            if (top.weight > 0.0 && previous != null
                && previous.weight == top.weight
                && before != null && before < range.first
            ) {
                return ProgressionSuggestion.create(
                    kind = ProgressionSuggestion.Kind.LIGHTER,
                    weight = deload(top.weight, step, kind, barWeight),
                    reps = range.first,
                    lastWeight = weight, lastReps = top.reps,
                    range = range,
                )
            }

            return ProgressionSuggestion.create(
                kind = ProgressionSuggestion.Kind.SAME_WEIGHT,
                weight = weight,
                reps = range.first,
                lastWeight = weight, lastReps = top.reps,
                range = range,
            )
        }

        val step = repStep(range)
        return ProgressionSuggestion.create(
            kind = ProgressionSuggestion.Kind.MORE_REPS,
            weight = weight,
            reps = minOf(floor + step, range.last),
            lastWeight = weight, lastReps = top.reps,
            range = range,
        )
    }

    /** A third of the range's width, rounded up, and at least one. */
    fun repStep(range: IntRange): Int =
        maxOf(1, ceil((range.last - range.first) / 3.0).toInt())

    /** The heaviest weight worked, and the reps done at *that* weight — not a blend. */
    internal fun topSets(sets: List<SessionSet>): TopSets? {
        // Sets without a weight count as 0, so unweighted sets still yield reps.
        val weight = sets.mapNotNull { it.actual.weight }.maxOrNull() ?: 0.0
        val reps = sets.filter { (it.actual.weight ?: 0.0) == weight }.mapNotNull { it.actual.reps }
        if (reps.isEmpty()) return null
        return TopSets(weight, reps)
    }

    /** A share of [weight] rounded down to [step], always below [weight], never below the bar or zero. */
    internal fun deload(weight: Double, step: Double, kind: LoadKind, barWeight: Double): Double {
        // 100 at step 2.5 gives 90, and 20 at step 2.5 gives 17.5.
        var down = floor(DELOAD_SHARE * weight / step) * step
        if (down >= weight) down = weight - step
        // Never below the bar, unless the weight was already lighter than the bar.
        if (kind == LoadKind.BARBELL) down = maxOf(down, minOf(barWeight, weight))
        return maxOf(down, 0.0)
    }

    const val DELOAD_SHARE = 0.9

    data class TopSets(val weight: Double, val reps: List<Int>)
}
