package com.lorroto.core

/**
 * Warm-up sets for a working weight. The % ladder is fixed and graded
 * against the raw working weight.
 */
object WarmupCalculator {

    fun warmups(
        workingWeight: Double,
        kind: LoadKind,
        barWeight: Double = 20.0,
        step: Double = 2.5,
    ): List<PlannedSet> {
        // Zero or negative weight yields no sets at all, not even the bar.
        if (workingWeight <= 0) return emptyList()
        val sets = mutableListOf<PlannedSet>()

        // Bar first, only when the working weight is well above an empty bar.
        if (kind == LoadKind.BARBELL && workingWeight > barWeight * 1.5) {
            sets += PlannedSet.warmup(barWeight, 10)
        }

        // %-ladder, kept strictly ascending and below the working weight, so a
        // same-weight duplicate (or a too-light lift) can never render a
        // pointless step.
        val ladder = listOf(0.50 to 5, 0.70 to 3, 0.85 to 2)
        for ((factor, reps) in ladder) {
            // With workingWeight 100 and step 2.5, the ladder gives 50, 70 and 85.
            val weight = round(step, workingWeight * factor)
            // With no bar set, this is 0.0, so the first rung only has to be positive.
            val last = sets.lastOrNull()?.target?.weight ?: 0.0
            if (weight > last && weight < workingWeight) {
                sets += PlannedSet.warmup(weight, reps)
            }
        }
        return sets
    }

    private fun round(step: Double, value: Double): Double = (value / step).swiftRounded() * step
}
