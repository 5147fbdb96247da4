package com.lorroto.core

import java.time.YearMonth
import java.time.ZoneId

/**
 * `byMonth` groups a history by calendar month in `zone`: the workouts in each group
 * newest-first, the months newest-first.
 */
object HistoryGrouping {

    /**
     * groupBy keeps encounter order, so sorting first leaves each month's workouts newest-first.
     */
    fun byMonth(workouts: List<CompletedWorkout>, zone: ZoneId): List<MonthGroup> =
        workouts.sortedByDescending { it.startedAt }
            .groupBy { YearMonth.from(it.startedAt.atZone(zone)) }
            .map { MonthGroup(it.key, it.value) }
            .sortedByDescending { it.month }
}
