package com.lorroto.core

import java.time.Instant

/**
 * Per-exercise trend over recorded sessions.
 */
data class LiftProgress(
    val exerciseId: String,
    /** Session points, one per recorded session. */
    val points: List<Point>,
    val usesReps: Boolean,
    /** First-session value. */
    val startValue: Double,
    /** Latest-session value. */
    val endValue: Double,
    val status: Status,
    val sessionsSinceBest: Int,
    val isRecord: Boolean,
    val firstSets: String,
    val lastSets: String,
    val firstWeight: Double?,
    val lastWeight: Double?,
) {
    /**
     * rawValue holds each status as a lowercase string, separate from the constant name.
     */
    enum class Status(val rawValue: String) { IMPROVING("improving"), STEADY("steady"), STALLED("stalled"), DROPPING("dropping"), NEW("new") }

    data class Point(val date: Instant, val value: Double)

    val id: String get() = exerciseId
    /**
     * There is one point per recorded session, so this is the session count.
     */
    val sessions: Int get() = points.size

    /** Start→end change as a fraction; 0 when start is 0 (no baseline). */
    val change: Double get() = if (startValue > 0.0) (endValue - startValue) / startValue else 0.0
}
