package com.lorroto.core.ai

import com.lorroto.core.ExerciseHistoryEntry
import com.lorroto.core.LoadKind
import com.lorroto.core.OneRepMax
import com.lorroto.core.SetType
import kotlin.math.floor
import kotlin.math.max

/**
 * A data-backed (never guessed) first working weight for one working set. Pure and
 * platform-agnostic: the caller supplies the recorded history.
 *
 * Approach: estimate a max from the best completed work set of the three most recent entries,
 * scale it by the target rep count + reserve, then snap down to the load kind's increment.
 * It NEVER returns a weight without real recorded history; if there is none it returns null.
 */
object StartingWeight {

    private val weightedKinds = setOf(
        LoadKind.BARBELL, LoadKind.DUMBBELL, LoadKind.PLATE_LOADED, LoadKind.STACK
    )

    /**
     * Fraction of estimated 1RM to start a set of [reps] at [reserve] reps short of failure:
     * 1 / (1 + (reps + reserve) / 30).
     */
    fun share(reps: Int, reserve: Int): Double {
        // Reps below 1 count as 1 and a negative reserve counts as 0, so the share stays in (0,
        // 1]. For example, 8 reps with reserve 2 gives r = 10 and a share of 0.75.
        val r = max(reps, 1) + max(reserve, 0)
        return 1.0 / (1.0 + r / 30.0)
    }

    /**
     * Suggested opening weight in the unit stored on [history], or null if there is no usable
     * recorded history (bodyweight remains null). Uses only completed, non-warmup work sets.
     *
     * @param barWeight a barbell cannot go below the empty bar, so its floor is the
     *   bar weight; other kinds floor at one increment of [step].
     */
    fun suggest(
        history: List<ExerciseHistoryEntry>,
        reps: Int,
        reserve: Int,
        kind: LoadKind,
        barWeight: Double = 20.0
    ): Double? {
        // Kinds outside the weighted set return null before history is read.
        if (kind !in weightedKinds) return null

        // Sets from the three newest entries by date are pooled.
        val estimates: List<Double> = history
            .sortedByDescending { it.date }
            .take(3)
            .flatMap { it.sets }
            .filter { it.isCompleted && it.type != SetType.WARMUP }
            .mapNotNull { s ->
                val w = s.actual.weight?.takeIf { it > 0.0 }
                val r = s.actual.reps?.takeIf { it in 1..15 } // only sets of 1-15 reps are used
                if (w != null && r != null) {
                    OneRepMax.estimate(
                        w,
                        r
                    )
                } else {
                    null
                }
            }

        // With no qualifying set, this returns null instead of guessing.
        val projectedMax = estimates.maxOrNull()
            ?: return null

        // For example, a max of 101 gives 75.75, which a barbell's 2.5 step floors to 75.0.
        val suggested = round(projectedMax * share(reps, reserve), step(kind))
        // The floor is applied after snapping, so the result can be a bar weight that is not a
        // multiple of the step.
        return if (kind == LoadKind.BARBELL) max(suggested, barWeight) else max(suggested, step(kind))
    }

    /** Smallest real-world increment per load kind. */
    fun step(kind: LoadKind): Double = when (kind) {
        LoadKind.DUMBBELL -> 2.0
        LoadKind.BARBELL -> 2.5
        else -> 5.0 // plate-loaded / stack
    }

    /** Nearest lower multiple of [step]. */
    internal fun round(weight: Double, step: Double): Double = floor(weight / step) * step
}
