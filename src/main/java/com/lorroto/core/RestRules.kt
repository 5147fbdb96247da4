package com.lorroto.core

/**
 * superset returns an empty list for empty input.
 */
object RestRules {
    // Only the last entry rests, using the longest of the given rests; all others get 0.
    fun superset(rests: List<Int>): List<Int> =
        rests.maxOrNull()?.let { max -> rests.indices.map { if (it == rests.lastIndex) max else 0 } }.orEmpty()

    // Rest between entries of a round, or the round rest after the last entry.
    internal fun legacyRest(index: Int, count: Int, round: Int, between: Int) =
        if (count <= 1 || index >= count - 1) round else between

    /**
     * A zero or negative rest uses the fallback, e.g. standalone(0, 90) gives 90.
     */
    fun standalone(rest: Int, fallback: Int) = rest.takeIf { it > 0 } ?: fallback
}
