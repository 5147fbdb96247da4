package com.lorroto.core

/**
 * A routine's logged usage.
 *
 * @property workouts number of workouts logged under this routine.
 * @property averageMinutes average workout length in minutes; null if unknown.
 * @property skipped exercise id → count of skipped occurrences.
 * @property considered exercise id → count of considered occurrences.
 * @property added exercise id → count of added occurrences.
 */
data class RoutineHistory(
    val workouts: Int,
    val averageMinutes: Int?,
    val skipped: Map<String, Int>,
    val considered: Map<String, Int>,
    val added: Map<String, Int>
) {
    companion object {
        /**
         * Stands for a routine never logged: zero workouts, unknown average length and no skipped,
         * considered or added counts.
         */
        val EMPTY = RoutineHistory(0, null, emptyMap(), emptyMap(), emptyMap())
    }
}
