package com.lorroto.core

/**
 * The Week screen's analysis value: the routines it covers, per-muscle
 * set and day figures, and push/pull/quad/hamstring set totals.
 */
data class WeekAnalysis(
    val entries: List<Entry>,
    val workoutsPerWeek: Double? = null,
    val sets: Map<Muscle, Double>,
    val days: Map<Muscle, Double>,
    val pushSets: Double,
    val pullSets: Double,
    val quadSets: Double,
    val hamstringSets: Double,
) {
    /**
     * Equality uses the clamped count, so Entry(r, 0) equals Entry(r, 1).
     */
    class Entry(routine: Routine, timesPerWeek: Int = 1) {
        val routine: Routine = routine
        /** Clamped to at least 1. */
        val timesPerWeek: Int = maxOf(timesPerWeek, 1)

        override fun equals(other: Any?): Boolean =
            other is Entry && other.routine == routine && other.timesPerWeek == timesPerWeek

        /**
         * Built from the same two fields as equals, so equal entries hash alike.
         */
        override fun hashCode(): Int = 31 * routine.hashCode() + timesPerWeek

        override fun toString(): String = "Entry(routine=${routine.name}, timesPerWeek=$timesPerWeek)"
    }

    // True when a workouts-per-week figure is present.
    val fromWorkouts: Boolean get() = workoutsPerWeek != null

    /**
     * A muscle absent from the map reads as 0.0, not null.
     */
    fun sets(of: Muscle): Double = sets[of] ?: 0.0
    fun days(of: Muscle): Double = days[of] ?: 0.0
}
