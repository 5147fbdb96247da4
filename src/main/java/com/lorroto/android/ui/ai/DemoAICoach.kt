/*
 * Supplies an AICoach whose four suspend calls each wait a fixed delay and then build canned
 * answers, shaped only lightly by the request. Planning and both reviews wait thinkMillis.
 * askExercise waits answerMillis and throws AIException when failExerciseQuestions is set. Calls
 * share no state, so they can run in any order.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.WeightUnit
import com.lorroto.core.ai.AICoach
import com.lorroto.core.ai.AIException
import com.lorroto.core.ai.AIPlan
import com.lorroto.core.ai.AIPlanRequest
import com.lorroto.core.ai.ExerciseAnswer
import com.lorroto.core.ai.ExerciseQuestionRequest
import com.lorroto.core.ai.ProgressReview
import com.lorroto.core.ai.ProgressReviewRequest
import com.lorroto.core.ai.ReviewIssue
import com.lorroto.core.ai.RoutineChange
import com.lorroto.core.ai.RoutineReview
import com.lorroto.core.ai.RoutineReviewRequest
import kotlinx.coroutines.delay

/**
 * Deterministic AI coach that returns canned answers after a fixed delay. It has no credentials
 * or network access.
 */
internal class DemoAICoach(
    private val thinkMillis: Long = 3_500,
    private val answerMillis: Long = 1_000,
    private val failExerciseQuestions: Boolean = false,
) : AICoach {
    override suspend fun planRoutines(request: AIPlanRequest): AIPlan {
        delay(thinkMillis)
        // Template for even-indexed days. The last Planned argument is the warm-up set count, so
        // only the heavy presses get warm-ups.
        val upper = listOf(
            Planned("rdb_bench-press", 6, 10, 120, 2),
            Planned("rdb_seated-cable-row", 8, 12, 90, 0),
            Planned("rdb_ohp", 6, 10, 120, 1),
            Planned("rdb_lateral-raise", 10, 15, 75, 0),
            Planned("rdb_tricep-pushdown", 10, 15, 60, 0),
        )
        val lower = listOf(
            Planned("rdb_squat", 6, 10, 150, 2),
            Planned("rdb_romanian-deadlift", 8, 12, 120, 1),
            Planned("rdb_hip-thrust", 8, 12, 90, 0),
            Planned("rdb_bicep-curl", 10, 15, 60, 0),
        )
        // Even indexes are upper days and odd indexes are lower days. The letter advances every
        // two days, so daysPerWeek 4 gives Upper A, Lower A, Upper B, Lower B. A daysPerWeek of
        // zero or less gives an empty list.
        val days = (0 until request.daysPerWeek).map { index ->
            val isUpper = index % 2 == 0
            val template = if (isUpper) upper else lower
            AIPlan.Day(
                name = "${if (isUpper) "Upper" else "Lower"} ${('A'.code + index / 2).toChar()}",
                focus = if (isUpper) "Chest, back, shoulders" else "Legs and glutes",
                estimatedMinutes = if (isUpper) 52 else 47,
                exercises = template.map {
                    AIPlan.PlannedExercise(
                        exerciseId = it.id,
                        sets = 3,
                        repsMin = it.low,
                        repsMax = it.high,
                        repsInReserve = 2,
                        restSeconds = it.rest,
                        warmupSets = it.warmups,
                        reason = "Builds strength where you asked for it.",
                    )
                },
            )
        }
        // An unrecognised weightUnit string falls back to KG rather than failing.
        val unit = WeightUnit.entries.firstOrNull { it.rawValue == request.weightUnit } ?: WeightUnit.KG
        // The barbell step is 2.5 in KG or 5.0 in the other unit, and the dumbbell step is 2.5 in
        // the chosen unit. Both are converted with toKg, so the stored steps are always kilograms.
        // takeIf turns the whole recommendation into null when recommendProgression is false.
        val progression = AIPlan.ProgressionRecommendation(
            stallSessions = 3,
            easeBackIn = true,
            steps = mapOf(
                "barbell" to unit.toKg(if (unit == WeightUnit.KG) 2.5 else 5.0),
                "dumbbell" to unit.toKg(2.5),
            ),
            reason = "Use manageable equipment steps, and only push after three sessions without progress.",
        ).takeIf { request.recommendProgression }
        return AIPlan(
            name = "Upper/Lower · ${request.daysPerWeek} days",
            summary = "Alternates upper and lower body so each muscle is trained twice a week, with room to recover.",
            days = days,
            progression = progression,
        )
    }

    override suspend fun askExercise(request: ExerciseQuestionRequest): ExerciseAnswer {
        delay(answerMillis)
        // The throw comes after the delay, so a failing call still makes the caller wait
        // answerMillis.
        if (failExerciseQuestions) throw AIException("The AI coach couldn't be reached. Try again in a moment.")
        // Alternatives are chosen by id. Bench press gets cable fly, tricep pushdown gets overhead
        // tricep extension, and any other exercise gets tricep pushdown.
        val bench = request.exerciseId == "rdb_bench-press"
        return ExerciseAnswer(
            answer = "Difficulty getting into position is different from difficulty extending your elbows. Choose a setup you can enter and leave under control. Stop if anything hurts.",
            alternatives = listOf(
                ExerciseAnswer.Alternative(
                    exerciseId = if (bench) "rdb_cable-fly" else if (request.exerciseId == "rdb_tricep-pushdown") "rdb_overhead-tricep-extension" else "rdb_tricep-pushdown",
                    reason = "The cable starts in front of you, making the setup easier.",
                    tradeoff = if (bench) "This trains the chest without the same pressing motion or triceps involvement." else "This still trains the triceps, but with your arms down rather than overhead; it is not an identical loading position.",
                ),
            ),
        )
    }

    override suspend fun reviewRoutine(request: RoutineReviewRequest): RoutineReview {
        delay(thinkMillis)
        val exercises = request.routine.exercises
        // Exercises are grouped by their group value. An exercise counts as solo when nobody else
        // shares its group; for groups A, A, B, C, the solo exercises are B and C.
        val supersets = exercises.groupBy { it.group }
        val solo = exercises.filter { supersets[it.group]?.size == 1 }
        return RoutineReview(
            summary = "${request.routine.name} has the big lifts in the right place. A superset and one more exercise get more done in less time.",
            strengths = listOf("The heaviest lift comes first, while you're fresh."),
            issues = listOf(ReviewIssue("Chest gets few sets", "6 hard sets a week; most people grow best with 10–20.")),
            changes = buildList {
                // An empty routine yields no SETS change, because firstOrNull returns null.
                exercises.firstOrNull()?.let {
                    add(RoutineChange(RoutineChange.Kind.SETS, it.exerciseId, null, null, it.workingSets + 1, null, null, null, "One more set brings chest closer to 10 a week."))
                }
                // The superset pairs the last two solo exercises in list order. It needs at least
                // two solo exercises, or no SUPERSET change is added.
                if (solo.size >= 2) add(RoutineChange(RoutineChange.Kind.SUPERSET, solo[solo.size - 2].exerciseId, null, solo.last().exerciseId, null, null, null, null, "These muscles don't compete, so you can go straight from one to the other."))
                // Only the first candidate id missing from the routine is added. If the routine
                // already has all three, no ADD change appears.
                listOf("rdb_cable-fly", "rdb_romanian-deadlift", "rdb_face-pull").firstOrNull { id -> exercises.none { it.exerciseId == id } }?.let {
                    add(RoutineChange(RoutineChange.Kind.ADD, null, it, null, 3, 10, 15, 60, "Adds direct work for a muscle that gets few sets."))
                }
            },
        )
    }

    override suspend fun reviewProgress(request: ProgressReviewRequest): ProgressReview {
        delay(thinkMillis)
        // Only the first lift whose status is exactly "stalled" is used.
        val stalled = request.lifts.firstOrNull { it.status == "stalled" }
        val routine = request.routines.firstOrNull()
        // The first routine's exercise matching the stalled lift is preferred. If there is no
        // match or no stalled lift, the routine's first exercise is used instead.
        val exercise = routine?.exercises?.firstOrNull { it.exerciseId == stalled?.exerciseId }
            ?: routine?.exercises?.firstOrNull()
        // wins holds at most two record lifts plus the weeks-trained line, so it is never empty.
        return ProgressReview(
            summary = "${request.workouts} workouts in ${request.weeks} weeks. Most lifts are going up; one has stalled.",
            wins = request.lifts.filter { it.record }.take(2).map { "New best: ${it.name}" } + "Trained in ${request.weeksTrained} of ${request.weeks} weeks",
            concerns = listOfNotNull(stalled?.let { ReviewIssue("${it.name} has stalled", "No new best in ${it.sessionsSinceBest} sessions.") }),
            focus = "Keep training twice a week and push the stalled lift with heavier, lower-rep sets.",
            routines = if (routine != null && exercise != null) listOf(ProgressReview.RoutineFix(
                key = routine.key,
                changes = listOf(
                    RoutineChange(RoutineChange.Kind.REPS, exercise.exerciseId, null, null, null, 4, 6, null, "A heavier rep range to get past the stall."),
                    RoutineChange(RoutineChange.Kind.SETS, exercise.exerciseId, null, null, exercise.workingSets + 1, null, null, null, "One more set for more practice at the new weight."),
                ),
            )) else emptyList(),
        )
    }

    /**
     * low and high become repsMin and repsMax, rest is seconds and warmups is the warm-up set count.
     */
    private class Planned(val id: String, val low: Int, val high: Int, val rest: Int, val warmups: Int)
}
