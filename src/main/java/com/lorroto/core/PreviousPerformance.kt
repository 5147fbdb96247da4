package com.lorroto.core

/**
 * Every non-warmup type falls in one segment when matching; a negative or out-of-range ordinal
 * gives null.
 */
data class PreviousPerformance(
    val sets: List<PerformedSet>,
) {
    data class PerformedSet(val type: SetType, val values: SetTarget)

    // Segregated match: the Nth warmup pairs with the Nth prior warmup, the Nth
    // working set with the Nth prior working set; ordinals past the prior's
    // last set of that segment have no equivalent.
    internal fun match(type: SetType, ordinal: Int): SetTarget? =
        sets.filter { (it.type == SetType.WARMUP) == (type == SetType.WARMUP) }
            .getOrNull(ordinal)
            ?.values
}
