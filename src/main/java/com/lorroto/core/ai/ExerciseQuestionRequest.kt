/*
 * Defines the serializable payload for a question about one exercise: the question text, available
 * equipment, an optional routine summary, recent performance lines and earlier question/answer
 * pairs. The companion's make turns domain objects into this shape, reusing RoutineReviewRequest's
 * Reviewed type and reviewed function for the routine and capping text lengths.
 */
package com.lorroto.core.ai

import com.lorroto.core.Equipment
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseHistoryEntry
import com.lorroto.core.Routine
import com.lorroto.core.RoutineHistory
import com.lorroto.core.SetType
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

@Serializable
data class ExerciseQuestionRequest(
    val exerciseId: String,
    val question: String,
    val equipment: List<String>,
    val routine: RoutineReviewRequest.Reviewed? = null,
    val recentPerformance: List<String>,
    val messages: List<Message>,
) {
    /**
     * One earlier question/answer pair; make cuts the question to 600 characters and the answer to
     * 3000.
     */
    @Serializable
    data class Message(val question: String, val answer: String)

    /**
     * Equipment always gains BODY_ONLY and is deduplicated and sorted by raw value. Performance
     * takes history newest first and builds each line from up to six completed non-warmup sets,
     * each rendered as "W kg, R reps" and joined by "; ". Each line is prefixed with the date as
     * an ISO instant truncated to seconds, and the whole line is cut to 200 characters.
     */
    companion object {
        /**
         * Builds a request with trimmed and length-limited text, the five most recent
         * history entries and the last four messages of the conversation.
         */
        fun make(
            exerciseId: String,
            question: String,
            equipment: Collection<Equipment>,
            routine: Routine?,
            history: List<ExerciseHistoryEntry>,
            messages: List<Message>,
            library: (String) -> Exercise?,
        ): ExerciseQuestionRequest = ExerciseQuestionRequest(
            exerciseId = exerciseId,
            question = question.trim().take(600),
            equipment = (equipment.map { it.rawValue } + Equipment.BODY_ONLY.rawValue).toSet().sorted(),
            routine = routine?.let {
                // Frequency and recent-workout counts are fixed at 1 and 0, and history is empty,
                // so only the routine's structure is reviewed; minutes truncate, so 2759 gives 45.
                RoutineReviewRequest.Reviewed(
                    name = it.name,
                    timesPerWeek = 1,
                    estimatedMinutes = (it.estimatedDuration / 60.0).toInt(),
                    recentWorkouts = 0,
                    exercises = RoutineReviewRequest.reviewed(it, RoutineHistory.EMPTY, library),
                )
            },
            recentPerformance = history
                .sortedByDescending { it.date }
                .take(5)
                .map { entry ->
                    val detail = entry.sets
                        .filter { it.isCompleted && it.type != SetType.WARMUP }
                        .take(6)
                        .joinToString("; ") { set ->
                            listOfNotNull(
                                set.actual.weight?.let { "$it kg" },
                                set.actual.reps?.let { "$it reps" },
                                set.actual.duration?.let { "${it.toInt()} s" },
                            ).joinToString(", ")
                        }
                    "${DateTimeFormatter.ISO_INSTANT.format(entry.date.truncatedTo(ChronoUnit.SECONDS))}: $detail".take(200)
                },
            messages = messages.takeLast(4).map {
                // Only the last four pairs are kept, and copy leaves the caller's messages
                // unchanged.
                it.copy(question = it.question.take(600), answer = it.answer.take(3000))
            },
        )
    }
}
