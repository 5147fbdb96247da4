/*
 * Pairs an exercise id with a count of sessions, as plain data.
 */
package com.lorroto.core

/**
 * Being a data class, equality compares both fields.
 */
data class TopExercise(
    val exerciseId: String,
    val sessions: Int,
)
