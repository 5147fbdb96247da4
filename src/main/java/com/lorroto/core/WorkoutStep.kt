package com.lorroto.core

/**
 * What one intent produced: the new session plus the events it emitted.
 */
data class WorkoutStep(val session: WorkoutSession, val events: List<WorkoutEvent>)
