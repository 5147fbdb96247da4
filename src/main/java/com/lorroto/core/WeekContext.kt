/*
 * Bundles a week analysis, a times-per-week count and other analysis entries.
 */
package com.lorroto.core

data class WeekContext(
    val analysis: WeekAnalysis,
    val timesPerWeek: Int,
    val others: List<WeekAnalysis.Entry>,
)
