package com.lorroto.core

import java.time.Instant

/** Stats for a range: its start, the workouts in it, the summary and the weekly breakdown. */
data class StatsDashboard(
    val range: StatsRange,
    val start: Instant,
    val workouts: List<CompletedWorkout>,
    val summary: StatsSummary,
    val weeks: List<WeekStat>,
)
