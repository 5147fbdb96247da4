package com.lorroto.core.ai

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.CoreStrings
import com.lorroto.core.Equipment
import com.lorroto.core.Exercise
import com.lorroto.core.Muscle
import com.lorroto.core.Routine
import com.lorroto.core.RoutineHistory
import com.lorroto.core.SetType
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.WeekContext
import com.lorroto.core.swiftRounded
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * The data sent for a routine review: what the user wants, the routine under review and how it
 * actually goes, the rest of the week, weekly volume per muscle and the exercises the user knows.
 */
@Serializable
data class RoutineReviewRequest(
    val goal: String,
    val experience: String,
    /** The session length the user asked for, when they asked for one. */
    val targetMinutes: Int? = null,
    /** The user's own notes, trimmed and capped at 300 characters. */
    val notes: String? = null,
    /** Equipment used across all routines and recent training, plus bodyweight. */
    val equipment: List<String>,
    /** The routine being reviewed, with how it actually goes. */
    val routine: Reviewed,
    /** The rest of the week, so the review doesn't repeat work done on another day. */
    val otherRoutines: List<Other>,
    /** Workouts per week, rounded to one decimal. */
    val workoutsPerWeek: Double? = null,
    /** Weekly sets and training days per muscle group across the whole week. */
    val week: List<MuscleWeek>,
    /** The app's own findings, written in English. */
    val insights: List<String>,
    /** Exercises the user often adds, most frequent first; only ones found in the library. */
    val addedOften: List<String>,
    /** The exercises the user already knows. */
    val knownExercises: List<String>,
) {
    @Serializable
    data class Reviewed(
        val name: String,
        val timesPerWeek: Int,
        val estimatedMinutes: Int,
        val averageMinutes: Int? = null,
        val recentWorkouts: Int,
        val exercises: List<ReviewedExercise>,
    )

    @Serializable
    data class ReviewedExercise(
        val exerciseId: String,
        val name: String,
        val primaryMuscles: List<String>,
        /** Exercises in the same block share a group number. */
        val group: Int,
        val workingSets: Int,
        val warmupSets: Int,
        /** The first working set's rep target, when it has one. */
        val reps: Int? = null,
        val seconds: Int? = null,
        val restSeconds: Int,
        /** How often it was skipped in the recent workouts. */
        val skipped: Int,
    )

    @Serializable
    data class Other(val name: String, val timesPerWeek: Int, val exercises: List<OtherExercise>)

    @Serializable
    data class OtherExercise(val exerciseId: String, val name: String, val sets: Int)

    @Serializable
    data class MuscleWeek(val muscle: String, val sets: Double, val days: Double)

    companion object {
        /**
         * Builds the request from the routine under review, the rest of the week and the
         * completed workouts.
         */
        fun make(
            goal: String,
            experience: String,
            targetMinutes: Int?,
            notes: String?,
            focus: Routine,
            context: WeekContext,
            workouts: List<CompletedWorkout>,
            library: (String) -> Exercise?,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): RoutineReviewRequest {
            val analysis = context.analysis

            // History covers only the routine under review. Skip counts, average minutes and added
            // exercises all come from it.
            val history = TrainingAnalysis.history(focus, workouts, now = now)

            val others = context.others.map { other ->
                Other(
                    name = other.routine.name,
                    timesPerWeek = other.timesPerWeek,
                    exercises = other.routine.blocks
                        .flatMap { it.exercises }
                        .map { exercise ->
                            OtherExercise(
                                exerciseId = exercise.exerciseId,
                                name = library(exercise.exerciseId)?.name ?: exercise.exerciseId,
                                sets = TrainingAnalysis.hardSets(exercise),
                            )
                        },
                )
            }

            // Findings are rendered inside inEnglish so their text is English whatever the user's
            // language, as the insights field promises. Each becomes one string, "title. detail".
            val insights = CoreStrings.inEnglish {
                TrainingAnalysis.insights(analysis, focus, history, library).map {
                    "${it.title}. ${it.detail}"
                }
            }

            val cleanedNotes = cleanNotes(notes)

            // The reviewed routine is listed first, followed by the rest of the week.
            val allRoutines = listOf(focus) + context.others.map { it.routine }

            val equipment = equipment(allRoutines, workouts, library, now)

            // Estimated duration is in seconds and becomes whole minutes, so 2710 s gives 45.
            // Workouts per week keeps one decimal, so 3.26 gives 3.3, and it stays null when the
            // analysis has none. Often-added exercises are sorted by count before the library
            // filter, so the filter keeps the most-frequent-first order.
            return RoutineReviewRequest(
                goal = goal,
                experience = experience,
                targetMinutes = targetMinutes,
                notes = cleanedNotes,
                equipment = equipment,
                routine = Reviewed(
                    name = focus.name,
                    timesPerWeek = context.timesPerWeek,
                    estimatedMinutes = (focus.estimatedDuration / 60.0).swiftRounded().toInt(),
                    averageMinutes = history.averageMinutes,
                    recentWorkouts = history.workouts,
                    exercises = reviewed(focus, history, library),
                ),
                otherRoutines = others,
                workoutsPerWeek = analysis.workoutsPerWeek?.let { (it * 10).swiftRounded() / 10 },
                week = Muscle.entries
                    .filter { analysis.sets(it) > 0 }
                    .map {
                        // Sets are rounded to the nearest half and days to one decimal: 7.3 sets
                        // becomes 7.5, and 2.46 days becomes 2.5. Muscles with no weekly sets are
                        // left out entirely.
                        MuscleWeek(
                            muscle = it.rawValue,
                            sets = (analysis.sets(it) * 2).swiftRounded() / 2,
                            days = (analysis.days(it) * 10).swiftRounded() / 10,
                        )
                    },
                insights = insights,
                addedOften = history.added.entries.sortedByDescending { it.value }.map { it.key }
                    .filter { library(it) != null },
                knownExercises = TrainingAnalysis.knownExercises(workouts, library, now, zone),
            )
        }

        /**
         * 90 of these make 7,776,000 seconds. Subtracting them from an Instant ignores time zones
         * and daylight-saving changes.
         */
        private const val DAY_SECONDS = 24L * 60 * 60

        /** Trimmed notes of at most 300 characters, or null when nothing is left. */
        internal fun cleanNotes(notes: String?): String? =
            notes?.trim()?.take(300)?.takeIf { it.isNotEmpty() }

        /** The routine being reviewed, with how it actually goes. */
        internal fun reviewed(
            routine: Routine,
            history: RoutineHistory,
            library: (String) -> Exercise?,
        ): List<ReviewedExercise> {
            val out = mutableListOf<ReviewedExercise>()
            // The block index becomes the group number, zero-based, so every exercise in one block
            // shares it.
            routine.blocks.forEachIndexed { groupIndex, block ->
                block.exercises.forEachIndexed { inBlock, exercise ->
                    val working = exercise.sets.firstOrNull { it.type != SetType.WARMUP }
                    // Without a library entry, the name falls back to the id and the muscle list
                    // is empty.
                    val info = library(exercise.exerciseId)
                    // Whatever the hard-set count leaves out is reported as warmup sets, so the
                    // two always add up to the exercise's set count.
                    val hardSets = TrainingAnalysis.hardSets(exercise)
                    out.add(
                        ReviewedExercise(
                            exerciseId = exercise.exerciseId,
                            name = info?.name ?: exercise.exerciseId,
                            primaryMuscles = info?.primaryMuscles?.map { it.rawValue } ?: emptyList(),
                            group = groupIndex,
                            workingSets = hardSets,
                            warmupSets = exercise.sets.size - hardSets,
                            reps = working?.target?.reps,
                            seconds = working?.target?.duration?.toInt(),
                            restSeconds = block.rest(inBlock),
                            skipped = history.skipped[exercise.exerciseId] ?: 0,
                        )
                    )
                }
            }
            return out
        }

        /**
         * The equipment worth including: what the routines involve, what the workouts of the last
         * 90 days contain, and bodyweight.
         */
        internal fun equipment(
            routines: List<Routine>,
            workouts: List<CompletedWorkout>,
            library: (String) -> Exercise?,
            now: Instant,
        ): List<String> {
            // The cutoff is inclusive. A workout that started exactly 90 days before now still
            // counts.
            val since = now.minusSeconds(90 * DAY_SECONDS)
            val ids = routines.flatMap { it.exerciseIds } +
                workouts.filter { it.startedAt >= since }.flatMap { it.exercises.map { e -> e.exerciseId } }
            // Ids missing from the library are dropped, and the set removes duplicates. Bodyweight
            // is always present, even with no routines or workouts, and sorting keeps the order
            // stable between calls.
            return ids.mapNotNull { library(it)?.equipment?.rawValue }.toSet()
                .plus(Equipment.BODY_ONLY.rawValue).sorted()
        }
    }
}
