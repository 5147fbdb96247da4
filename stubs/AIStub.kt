// Stands in for the Lorroto AI coach backend that APIAICoach calls (https://api.trainer-app.example):
// POST ai/routines, ai/routine-review, ai/progress-review and ai/exercise-question on the loopback
// StubServer. Each answer is worked out from the request it gets (the answers, exercises, routines and
// history sent) and the bundled exercise catalogue, whose ids the app sends; nothing is canned. Like
// the backend it turns a request away without the sign-in stand-in's bearer token (401) or without
// the Pro pass header (403). It holds no issuer key, so it checks that a pass is sent, not its signature.
package stubs

import com.lorroto.core.Equipment
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.LoadKind
import com.lorroto.core.WeightUnit
import com.lorroto.core.ai.AIJson
import com.lorroto.core.ai.AIPlan
import com.lorroto.core.ai.AIPlanRequest
import com.lorroto.core.ai.APIAICoach
import com.lorroto.core.ai.ExerciseAnswer
import com.lorroto.core.ai.ExerciseQuestionRequest
import com.lorroto.core.ai.ProgressReview
import com.lorroto.core.ai.ProgressReviewRequest
import com.lorroto.core.ai.ReviewIssue
import com.lorroto.core.ai.RoutineChange
import com.lorroto.core.ai.RoutineChange.Kind
import com.lorroto.core.ai.RoutineReview
import com.lorroto.core.ai.RoutineReviewRequest
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonPrimitive

object AIStub {
    /** Registers the four routes and returns the base URL to hand to APIAICoach. */
    fun install(catalogue: File = File("src/main/assets/exercises.json")): String {
        val library = ExerciseLibrary.bundled(catalogue.readText())
        route("ai/routines", AIPlanRequest.serializer(), AIPlan.serializer()) { plan(it, library) }
        route("ai/routine-review", RoutineReviewRequest.serializer(), RoutineReview.serializer()) { review(it, library) }
        route("ai/progress-review", ProgressReviewRequest.serializer(), ProgressReview.serializer(), ::progress)
        route("ai/exercise-question", ExerciseQuestionRequest.serializer(), ExerciseAnswer.serializer()) { answer(it, library) }
        return StubServer.baseUrl
    }

    private fun <Q, A> route(path: String, request: KSerializer<Q>, answer: KSerializer<A>, work: (Q) -> A) =
        StubServer.route("/$path") { call ->
            // The sign-in stand-in's access token: "stand-in:<account id>:<email>".
            val token = call.header("Authorization")?.removePrefix("Bearer ")?.split(':', limit = 3)
            when {
                call.method != "POST" -> failure(405, "Use POST.")
                token?.size != 3 || token[0] != "stand-in" -> failure(401, "Sign in to use the AI coach.")
                call.header(APIAICoach.PRO_PASS_HEADER).isNullOrBlank() -> failure(403, "The AI coach is part of Lorroto Pro.")
                else -> runCatching { AIJson.json.decodeFromString(request, call.body) }.fold(
                    { StubResponse(200, AIJson.json.encodeToString(answer, work(it))) },
                    { failure(400, "The request could not be read.") },
                )
            }
        }

    private fun failure(status: Int, message: String) = StubResponse(status, """{"message": ${JsonPrimitive(message)}}""")

    /** Usable with the equipment sent: bodyweight and equipment-free exercises always are. */
    private fun Exercise.fits(equipment: List<String>) =
        this.equipment == null || this.equipment == Equipment.BODY_ONLY || this.equipment!!.rawValue in equipment

    /** A same-muscle exercise for [id] that the user can do and that is not in [taken]. */
    private fun alternatives(library: ExerciseLibrary, id: String, equipment: List<String>, taken: Set<String>) =
        library[id]?.let { library.alternatives(it) }.orEmpty().filter { !it.isCustom && it.id !in taken && it.fits(equipment) }

    /** One routine per training day, the known exercises dealt out over the days, focus muscles and compounds first. */
    private fun plan(q: AIPlanRequest, library: ExerciseLibrary): AIPlan {
        val days = q.daysPerWeek.coerceIn(1, 7)
        val perDay = (q.minutesPerSession / 10).coerceIn(2, 8)
        val (low, high) = when (q.goal) { "strength" -> 3 to 6; "fat_loss" -> 10 to 15; else -> 8 to 12 }
        val rest = if (q.goal == "strength") 180 else 90
        val sets = if (q.experience == "beginner") 3 else 4
        val usable = q.knownExercises.mapNotNull { library[it] }
            .filter { it.category == Exercise.Category.STRENGTH && it.fits(q.equipment) }
            .sortedWith(compareBy({ e -> e.primaryMuscles.none { it.rawValue in q.focus } }, { it.mechanic != Exercise.Mechanic.COMPOUND }))
        val unit = WeightUnit.entries.firstOrNull { it.rawValue == q.weightUnit } ?: WeightUnit.KG
        return AIPlan(
            name = "$days-day ${q.goal.replace('_', ' ')} plan",
            summary = "$days sessions a week of about ${q.minutesPerSession} minutes, $sets sets of $low–$high reps" +
                q.limitations.takeIf { it.isNotEmpty() }?.joinToString(prefix = ", easy on ").orEmpty() + ".",
            days = (0 until days).map { day ->
                val picked = usable.filterIndexed { i, _ -> i % days == day }.take(perDay)
                AIPlan.Day(
                    name = "Day ${day + 1}",
                    focus = picked.flatMap { it.primaryMuscles }.distinct().take(3).joinToString { it.displayName },
                    estimatedMinutes = picked.size * sets * (rest + 45) / 60,
                    exercises = picked.mapIndexed { i, e ->
                        AIPlan.PlannedExercise(e.id, sets, low, high, restSeconds = rest, warmupSets = if (i == 0) 2 else 0,
                            reason = "Trains ${e.primaryMuscles.joinToString { it.displayName }}.")
                    },
                    timesPerWeek = 1,
                )
            },
            progression = AIPlan.ProgressionRecommendation(
                stallSessions = if (q.experience == "beginner") 2 else 3,
                easeBackIn = true,
                steps = mapOf(
                    LoadKind.BARBELL.rawValue to unit.toKg(if (unit == WeightUnit.KG) 2.5 else 5.0),
                    LoadKind.DUMBBELL.rawValue to unit.toKg(if (unit == WeightUnit.KG) 2.0 else 5.0),
                ),
                reason = "Small steps you can add each session, and a change after a few sessions without progress.",
            ).takeIf { q.recommendProgression },
        )
    }

    private fun review(q: RoutineReviewRequest, library: ExerciseLibrary): RoutineReview {
        val r = q.routine
        val ids = r.exercises.map { it.exerciseId }.toSet()
        val changes = mutableListOf<RoutineChange>()
        val issues = mutableListOf<ReviewIssue>()
        r.exercises.filter { it.skipped > 0 }.forEach { e ->
            issues += ReviewIssue("${e.name} is often skipped", "Skipped ${e.skipped} times in your last ${r.recentWorkouts} workouts.")
            alternatives(library, e.exerciseId, q.equipment, ids).firstOrNull()?.let {
                changes += RoutineChange(Kind.SWAP, e.exerciseId, it.id, reason = "${it.name} trains the same muscles.")
            }
        }
        when (q.goal) {
            "time" -> if (r.estimatedMinutes > (q.targetMinutes ?: r.estimatedMinutes)) {
                r.exercises.filter { it.restSeconds > 60 }
                    .forEach { changes += RoutineChange(Kind.REST, it.exerciseId, restSeconds = 60, reason = "Shorter rests save time.") }
                if (r.exercises.size > 2) {
                    changes += RoutineChange(Kind.REMOVE, r.exercises.last().exerciseId, reason = "The last exercise repeats work done earlier.")
                }
            }
            "strength" -> r.exercises.firstOrNull()?.let {
                changes += RoutineChange(Kind.REPS, it.exerciseId, repsMin = 4, repsMax = 6, reason = "Heavier sets for the main lift.")
                changes += RoutineChange(Kind.REST, it.exerciseId, restSeconds = 180, reason = "Heavy sets need longer rests.")
            }
            "balanced" -> q.week.minByOrNull { it.sets }?.let { low ->
                library.all.firstOrNull { e -> !e.isCustom && e.id !in ids && e.fits(q.equipment) && e.primaryMuscles.any { it.rawValue == low.muscle } }?.let {
                    changes += RoutineChange(Kind.ADD, newExerciseId = it.id, sets = 3, repsMin = 8, repsMax = 12, reason = "${low.muscle} gets the fewest sets of your week.")
                }
            }
            else -> r.exercises.filter { it.workingSets < 4 }.take(2).forEach {
                changes += RoutineChange(Kind.SETS, it.exerciseId, sets = it.workingSets + 1, reason = "One more hard set for more growth.")
            }
        }
        q.week.filter { it.sets < 10 }
            .forEach { issues += ReviewIssue("Few sets for ${it.muscle}", "${it.sets} hard sets a week; 10 or more grow muscle best.") }
        val sets = r.exercises.sumOf { it.workingSets }
        return RoutineReview(
            summary = "${r.name}: ${r.exercises.size} exercises, $sets working sets, about ${r.estimatedMinutes} minutes.",
            strengths = listOfNotNull(
                r.exercises.firstOrNull()?.let { "${it.name} comes first, while you are fresh." },
                "Done ${r.recentWorkouts} times lately.".takeIf { r.recentWorkouts > 0 },
            ),
            issues = issues,
            changes = changes,
        )
    }

    private fun progress(q: ProgressReviewRequest): ProgressReview {
        val stalled = q.lifts.filter { it.status == "stalled" }.map { it.exerciseId }.toSet()
        return ProgressReview(
            summary = "${q.workouts} workouts in ${q.weeks} weeks, training in ${q.weeksTrained} of them.",
            wins = q.lifts.filter { it.record || it.changePercent > 0 }.map { "${it.name}: ${it.start} → ${it.end} (${it.changePercent}%)" },
            concerns = q.lifts.filter { it.exerciseId in stalled }
                .map { ReviewIssue("${it.name} has stalled", "No new best in ${it.sessionsSinceBest} sessions.") } +
                listOfNotNull(ReviewIssue("Long break", "Your longest gap was ${q.longestGapDays} days.").takeIf { q.longestGapDays >= 10 }),
            focus = if (stalled.isEmpty()) "Keep adding a hard set where a routine has room." else "Heavier sets of fewer reps for the stalled lifts.",
            routines = q.routines.map { routine ->
                val stalledHere = routine.exercises.filter { it.exerciseId in stalled }
                ProgressReview.RoutineFix(
                    routine.key,
                    stalledHere.map {
                        RoutineChange(Kind.REPS, it.exerciseId, repsMin = 4, repsMax = 6, reason = "A heavier range to get past the stall.")
                    }.ifEmpty {
                        routine.exercises.filter { it.workingSets < 4 }.take(1)
                            .map { RoutineChange(Kind.SETS, it.exerciseId, sets = it.workingSets + 1, reason = "One more set while the lift keeps going up.") }
                    },
                )
            }.filter { it.changes.isNotEmpty() },
        )
    }

    private fun answer(q: ExerciseQuestionRequest, library: ExerciseLibrary): ExerciseAnswer {
        val name = library[q.exerciseId]?.name ?: q.exerciseId
        val taken = q.routine?.exercises?.map { it.exerciseId }.orEmpty().toSet() + q.exerciseId
        val last = q.recentPerformance.firstOrNull()
        return ExerciseAnswer(
            answer = "About $name and \"${q.question}\": " +
                (last?.let { "your last session was $it. " } ?: "you have no logged sets yet, so start light. ") +
                q.routine?.let { r -> r.exercises.firstOrNull { it.exerciseId == q.exerciseId }?.let { "In ${r.name} you do ${it.workingSets} working sets. " } }
                    .orEmpty() +
                (if (q.messages.isNotEmpty()) "This follows your ${q.messages.size} earlier questions." else "Keep the movement controlled."),
            alternatives = alternatives(library, q.exerciseId, q.equipment, taken).take(2).map {
                ExerciseAnswer.Alternative(it.id, "${it.name} trains ${it.primaryMuscles.joinToString { m -> m.displayName }} too.",
                    if (it.equipment == library[q.exerciseId]?.equipment) "Same equipment, a different angle."
                    else "Uses ${it.equipment?.displayName ?: "no equipment"} instead.")
            },
        )
    }
}
