package com.lorroto.core

import java.time.Instant

/** One row of an exercise's log history: when and its sets. */
data class ExerciseHistoryEntry(val date: Instant, val sets: List<SessionSet>)
