package com.lorroto.core

/** Week context, routine history and the training insights derived for them, with their basis. */
data class RoutineInsights(
    val context: WeekContext,
    val history: RoutineHistory,
    val insights: List<TrainingInsight>,
    val basis: String
)
