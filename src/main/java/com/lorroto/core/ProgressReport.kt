/*
 * Holds one progress report and derives filtered lift lists by status, each recomputed from
 * exercises on every access.
 */
package com.lorroto.core

import java.time.Instant

data class ProgressReport(
    val weeks: Int,
    val start: Instant,
    val exercises: List<LiftProgress>,
    val consistency: Consistency,
    val muscles: List<MuscleTrend>,
    val body: List<BodyChange>,
    val breaks: List<TrainingBreak>,
) {
    val improving: List<LiftProgress> get() = exercises.filter { it.status == LiftProgress.Status.IMPROVING }.sortedByDescending { it.change }
    /**
     * Stalled and record lists keep the order of exercises; only improving (largest change first)
     * and dropping (smallest change first) are re-sorted.
     */
    val stalled: List<LiftProgress> get() = exercises.filter { it.status == LiftProgress.Status.STALLED }
    val dropping: List<LiftProgress> get() = exercises.filter { it.status == LiftProgress.Status.DROPPING }.sortedBy { it.change }
    val records: List<LiftProgress> get() = exercises.filter { it.isRecord }
}
