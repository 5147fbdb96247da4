/*
 * Assembles a serializable snapshot of a user's training progress for an AI review, built from a
 * ProgressReport, the routines and the completed workouts. make picks up to seven trained routines
 * and gives each a short key. It returns the request paired with a key-to-id map, so keys used in
 * the request can be mapped back to routine ids. Measured values are rounded to one decimal, and
 * break end times become whole days before now.
 */
package com.lorroto.core.ai

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Exercise
import com.lorroto.core.ProgressReport
import com.lorroto.core.Routine
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.swiftRounded
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class ProgressReviewRequest(
    val goal: String,
    val experience: String,
    val notes: String? = null,
    val weeks: Int,
    val workouts: Int,
    val weeksTrained: Int,
    val longestGapDays: Int,
    val lifts: List<Lift>,
    val muscles: List<MuscleChange>,
    val body: List<Body>,
    val breaks: List<Break>,
    val routines: List<TrainedRoutine>,
    val equipment: List<String>,
    val knownExercises: List<String>
) {
    /**
     * One entry per exercise in the report. measure is "reps" when the exercise uses reps and
     * "e1rm" otherwise, and start and end are in that unit.
     */
    @Serializable
    data class Lift(
        val exerciseId: String,
        val name: String,
        val sessions: Int,
        val measure: String,
        val start: Double, val end: Double, val changePercent: Double,
        val status: String, val sessionsSinceBest: Int, val record: Boolean,
        val firstSets: String, val lastSets: String,
        val firstWeight: Double? = null, val lastWeight: Double? = null
    )

    @Serializable
    data class MuscleChange(val muscle: String, val before: Double, val after: Double)
    @Serializable
    data class Body(val site: String, val start: Double, val end: Double)
    /**
     * endedDaysAgo is null when the break has no end time.
     */
    @Serializable
    data class Break(val days: Int, val endedDaysAgo: Int? = null)
    @Serializable
    data class TrainedRoutine(
        val key: String, val name: String, val timesPerWeek: Int, val estimatedMinutes: Int,
        val exercises: List<RoutineReviewRequest.ReviewedExercise>
    )

    companion object {
        /**
         * Builds the request together with a map from the short routine keys
         * ("r1", "r2", ...) back to the routine ids.
         */
        fun make(
            goal: String,
            experience: String,
            notes: String?,
            report: ProgressReport,
            routines: List<Routine>,
            workouts: List<CompletedWorkout>,
            library: (String) -> Exercise?,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault()
        ): Pair<ProgressReviewRequest, Map<String, String>> {
            // Caps the list at seven routines in the order trainedRoutines returns them. The same
            // list also decides which routines' equipment is gathered further down.
            val visible = TrainingAnalysis.trainedRoutines(routines, workouts, now).take(7)
            // A LinkedHashMap keeps keys in insertion order, r1 first, matching the order of the
            // routines list.
            val keys = LinkedHashMap<String, String>()
            val outRoutines = visible.mapIndexed { index, row ->
                val key = "r${index + 1}"
                keys[key] = row.routine.id
                // estimatedDuration is divided by 60 before rounding, so 2700 becomes 45 minutes.
                TrainedRoutine(
                    key = key,
                    name = row.routine.name,
                    timesPerWeek = row.timesPerWeek,
                    estimatedMinutes = swiftRounded(row.routine.estimatedDuration / 60.0).toInt(),
                    exercises = RoutineReviewRequest.reviewed(
                        row.routine,
                        TrainingAnalysis.history(row.routine, workouts, now),
                        library
                    )
                )
            }

            // Rounds to one decimal place.
            fun Double.r(): Double = swiftRounded(this * 10.0) / 10.0

            // Scalar fields are copied as they are, while measured values go through r. For
            // example, a change of 0.1234 is multiplied by 100 to get 12.34 and then stored as
            // 12.3.
            return ProgressReviewRequest(
                goal = goal,
                experience = experience,
                notes = RoutineReviewRequest.cleanNotes(notes),
                weeks = report.weeks,
                workouts = report.consistency.workouts,
                weeksTrained = report.consistency.weeksTrained,
                longestGapDays = report.consistency.longestGapDays,
                lifts = report.exercises.map { e ->
                    Lift(
                        exerciseId = e.exerciseId,
                        name = library(e.exerciseId)?.name ?: e.exerciseId,
                        sessions = e.sessions,
                        measure = if (e.usesReps) "reps" else "e1rm",
                        start = e.startValue.r(), end = e.endValue.r(),
                        changePercent = (e.change * 100).r(),
                        status = e.status.rawValue,
                        sessionsSinceBest = e.sessionsSinceBest,
                        record = e.isRecord,
                        firstSets = e.firstSets, lastSets = e.lastSets,
                        firstWeight = e.firstWeight, lastWeight = e.lastWeight
                    )
                },
                muscles = report.muscles.map { MuscleChange(it.muscle.rawValue, it.before.r(), it.after.r()) },
                body = report.body.map { Body(it.site.rawValue, it.start.r(), it.end.r()) },
                breaks = report.breaks.map {
                    // Integer division drops partial days, so a break that ended 3 days and 20
                    // hours ago gives 3. A break with no end gives null.
                    Break(it.days, it.end?.let { e -> (Duration.between(e, now).seconds / 86_400).toInt() })
                },
                routines = outRoutines,
                equipment = RoutineReviewRequest.equipment(visible.map { it.routine }, workouts, library, now),
                knownExercises = TrainingAnalysis.knownExercises(workouts, library, now, zone)
            ) to keys
        }
    }
}
