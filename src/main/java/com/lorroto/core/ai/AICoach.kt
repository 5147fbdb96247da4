/*
 * Declares four suspending coach calls, each mapping one request type to one result type, so
 * callers must invoke them from a coroutine.
 */
package com.lorroto.core.ai

/**
 * The provider-agnostic AI coach interface.
 */
interface AICoach {
    suspend fun reviewProgress(request: ProgressReviewRequest): ProgressReview
    suspend fun reviewRoutine(request: RoutineReviewRequest): RoutineReview
    suspend fun planRoutines(request: AIPlanRequest): AIPlan
    suspend fun askExercise(request: ExerciseQuestionRequest): ExerciseAnswer
}
