package com.lorroto.core

import java.time.YearMonth

/** A month of the history with its workouts. */
data class MonthGroup(val month: YearMonth, val workouts: List<CompletedWorkout>)
