package com.lorroto.core

import java.time.Instant

/** One session's logged sets for a single exercise. */
data class ProgressionHistoryEntry(val date: Instant, val sets: List<SessionSet>)
