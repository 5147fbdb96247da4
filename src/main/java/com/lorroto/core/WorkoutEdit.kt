package com.lorroto.core

/** A mid-workout edit: the session after the edit, plus a caller-defined result. */
data class WorkoutEdit<T>(val session: WorkoutSession, val value: T)
