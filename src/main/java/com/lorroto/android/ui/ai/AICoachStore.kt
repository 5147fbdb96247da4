/*
 * Builds and caches one AI coach per app model and adds helpers over stored data: AI consent, a
 * rough experience level, and weight suggestions from workout history. The cache is a weak map
 * locked on itself, the same lock the test hooks' reset takes.
 */
package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.android.ui.settings.updateSettings
import com.lorroto.android.ui.social.entraAuth
import com.lorroto.core.ExerciseProgress
import com.lorroto.core.Routine
import com.lorroto.core.StoredData
import com.lorroto.core.ai.AICoach
import com.lorroto.core.ai.APIAICoach
import com.lorroto.core.ai.ReviewWeights
import com.lorroto.core.ai.RoutineChange
import com.lorroto.core.ai.StartingWeight
import java.util.WeakHashMap

/** One coach per model; a test hook, when set, supplies the coach instead of the API client. */
internal val coaches = WeakHashMap<AppModel, AICoach>()

val AppModel.coach: AICoach
    get() = synchronized(coaches) {
        // Creating inside the lock keeps concurrent callers from building two coaches for one
        // model.
        coaches.getOrPut(this) {
            // The test factory wins when set, and the base URL is read only at creation, so later
            // changes need a reset.
            AICoachTestHooks.coach?.invoke(application)
                ?: APIAICoach(AICoachTestHooks.baseUrl, entraAuth(application), { pro.activeCode() })
        }
    }

internal fun AppModel.acceptAINotice() = updateSettings { it.copy(aiNoticeAccepted = true, aiDataSharingAccepted = true) }

internal val StoredData.aiAccepted: Boolean
    get() = settings.aiNoticeAccepted && settings.aiDataSharingAccepted

/**
 * With 40 workouts or more the result is intermediate, and with 39 it is beginner.
 */
internal fun StoredData.guessedExperience(): String = when {
    workouts.size >= 40 -> "intermediate"
    else -> "beginner"
}

internal fun AppModel.startingWeight(id: String, reps: Int, reserve: Int = 2): Double? {
    val exercise = exercise(id) ?: return null
    // Reading the snapshot once keeps history and bar weight consistent.
    val current = this.current
    return StartingWeight.suggest(
        history = ExerciseProgress.history(current.workouts, id, 10), reps = reps, reserve = reserve,
        kind = exercise.loadKind, barWeight = current.settings.weight.defaultBarWeight,
    )
}

internal fun reviewWeights(model: AppModel, changes: List<RoutineChange>, routine: Routine): Map<String, Double> {
    val current = model.current
    return ReviewWeights.lookup(changes, routine, model.library.lookup, current.settings.weight.defaultBarWeight) { ExerciseProgress.history(current.workouts, it, 10) }
}
