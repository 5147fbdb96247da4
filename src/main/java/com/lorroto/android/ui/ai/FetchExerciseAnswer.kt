/*
 * Suspends while the model's coach answers an exercise question request, returning that answer
 * unchanged.
 */
package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.ai.ExerciseAnswer
import com.lorroto.core.ai.ExerciseQuestionRequest

internal suspend fun fetchExerciseAnswer(
    model: AppModel,
    request: ExerciseQuestionRequest
): ExerciseAnswer = model.coach.askExercise(request)
