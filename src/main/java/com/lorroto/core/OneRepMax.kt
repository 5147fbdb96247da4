package com.lorroto.core

/**
 * Estimated one-rep max (e1RM) via the Epley formula.
 *
 * Meant for single working sets.
 */
object OneRepMax {
    fun estimate(
        weight: Double,
        reps: Int,
    ): Double {
        if (reps <= 0 || weight <= 0.0) return 0.0
        // Epley would give 1.033 × weight for one rep.
        if (reps == 1) return weight
        // Example: 100 × 10 reps gives about 133.3.
        return weight * (1.0 + reps / 30.0)
    }
}
