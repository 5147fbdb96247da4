/*
 * Builds a live workout session from a routine template and edits it afterwards. startSession
 * gives every block, exercise and set a fresh random id and fills blank set values from the latest
 * completed workout that contains the same exercise. replacement swaps the exercise a
 * WorkoutExercise points to, and inside a workout it reuses startSession to prefill from history.
 * editExercise and removeExercise return updated Session copies, refuse to run while a timed set
 * is active, and keep currentBlockId and upNext consistent.
 */
package com.lorroto.core.legacy

import java.util.UUID

fun startSession(routine: Routine, now: Long, history: List<CompletedWorkout> = emptyList()): Session {
    val blocks = routine.blocks.map { block ->
        val exercises = block.exercises.map { exercise ->
            val last = history.asSequence()
                .filter { past -> past.blocks.any { it.exercises.any { pastExec -> pastExec.exerciseId == exercise.exerciseId } } }
                .maxByOrNull { it.endedAt }
            // Gathers only the completed sets of this exercise across every block of that workout,
            // in order; empty when there is no such workout.
            val completedSets = last?.blocks?.flatMap { it.exercises }
                ?.filter { it.exerciseId == exercise.exerciseId }
                ?.flatMap { it.sets }
                ?.filter { it.isCompleted }
                .orEmpty()

            // Warmups are matched to past warmups by position, and every non-warmup type shares
            // normalIndex. For example, template [W, N, N] with past completed [W, N] gives the
            // first N the past N, while the second N finds nothing at index 1 and keeps its
            // template values.
            var normalIndex = 0
            var warmupIndex = 0
            val sets = exercise.sets.map { templateSet ->
                val sameType = if (templateSet.type == SetType.WARMUP) warmupIndex++ else normalIndex++
                val pastSet = completedSets
                    .filter { (it.type == SetType.WARMUP) == (templateSet.type == SetType.WARMUP) }
                    .getOrNull(sameType)
                WorkoutSet(
                    id = UUID.randomUUID().toString(),
                    type = templateSet.type,
                    values = prefillMissingValues(templateSet.values, pastSet?.values),
                )
            }
            WorkoutExercise(
                id = UUID.randomUUID().toString(),
                exerciseId = exercise.exerciseId,
                sets = sets,
                restSeconds = exercise.restSeconds,
                note = exercise.note,
            )
        }
        Block(id = UUID.randomUUID().toString(), exercises = exercises)
    }
    return Session(
        startedAt = now,
        routineId = routine.id,
        name = routine.name,
        blocks = blocks,
        currentBlockId = blocks.firstOrNull()?.id,
    )
}

/**
 * Fills each value missing from [target] with the matching value of [previous].
 */
private fun prefillMissingValues(target: SetValues, previous: SetValues?): SetValues {
    // With no past set, the template values are used unchanged.
    if (previous == null) return target
    return target.copy(
        weight = target.weight ?: previous.weight,
        reps = target.reps ?: previous.reps,
        durationSeconds = target.durationSeconds ?: previous.durationSeconds,
        distanceKm = target.distanceKm ?: previous.distanceKm,
    )
}

fun WorkoutExercise.replacement(
    exercise: Exercise,
    inWorkout: Boolean,
    history: List<CompletedWorkout> = emptyList(),
    preserveTargets: Boolean = false,
): WorkoutExercise {
    // In a workout, completed sets are dropped; if none remain, one default WorkoutSet is used
    // instead.
    val retainedSets = if (inWorkout) sets.filterNot { it.isCompleted } else sets
    val newSets = retainedSets.ifEmpty { listOf(WorkoutSet()) }.map { set ->
        val id = UUID.randomUUID().toString()
        val values = when {
            // Clear the user-entered values; the retained sets are then rebuilt through the same
            // prefill logic used by startSession().
            inWorkout -> SetValues()
            // In a plan, retained sets are only targets. Preserve those targets without pretending
            // that a workout value has been entered.
            preserveTargets -> set.values
            // Timed and cardio exercises default to 60 seconds; other exercises keep the set's
            // reps or fall back to 10.
            exercise.isTimed || exercise.isCardio -> SetValues(durationSeconds = 60)
            else -> SetValues(reps = set.values.reps ?: 10)
        }
        // The fresh id and null completedAt make each rebuilt set count as not done.
        set.copy(id = id, values = values, completedAt = null)
    }
    val replacementExercise = copy(exerciseId = exercise.id, sets = newSets, note = "")
    if (!inWorkout) return replacementExercise

    // Wraps the exercise in a one-block routine so startSession applies the history prefill.
    // single() depends on that exactly one block and one exercise.
    val prefilled = startSession(
        routine = Routine(
            name = "Replacement",
            blocks = listOf(Block(exercises = listOf(replacementExercise))),
        ),
        now = 0,
        history = history,
    ).blocks.single().exercises.single()
    val preservedSets = prefilled.sets.mapIndexed { index, set ->
        val values = if (exercise.isTimed || exercise.isCardio) {
            // A missing or non-positive prefilled duration becomes 60, and distance is kept only
            // for cardio.
            SetValues(
                durationSeconds = set.values.durationSeconds?.takeIf { it > 0 } ?: 60,
                distanceKm = if (exercise.isCardio) set.values.distanceKm else null,
            )
        } else {
            SetValues(
                weight = set.values.weight,
                reps = set.values.reps ?: retainedSets.getOrNull(index)?.values?.reps ?: 10,
            )
        }
        set.copy(values = values)
    }
    // startSession assigned a new random id, so the original id is restored.
    return prefilled.copy(id = id, sets = preservedSets)
}

/**
 * Applies [transform] to the workout exercise with the given id.
 */
fun Session.editExercise(exerciseId: String, transform: (WorkoutExercise) -> WorkoutExercise): Session {
    require(blocks.any { block -> block.exercises.any { it.id == exerciseId } }) {
        "Exercise is no longer in this workout."
    }
    require(timedEndsAt == null) { "Wait for the timed set to finish before editing exercises." }
    val updatedBlocks = blocks.map { block ->
        block.copy(exercises = block.exercises.map { exercise ->
            if (exercise.id == exerciseId) transform(exercise) else exercise
        })
    }
    // upNext can only stay true, when it already was and the current block is still complete after
    // the edit; an edit never turns it on.
    val editedBlockIsComplete = upNext &&
        updatedBlocks.firstOrNull { it.id == currentBlockId }?.isCompleted == true
    return copy(
        blocks = updatedBlocks,
        upNext = editedBlockIsComplete,
    )
}

fun Session.removeExercise(exerciseId: String): Session {
    require(blocks.any { block -> block.exercises.any { it.id == exerciseId } }) {
        "Exercise is no longer in this workout."
    }
    require(timedEndsAt == null) { "Wait for the timed set to finish before removing exercises." }
    // A block left with no exercises is removed entirely.
    val updatedBlocks = blocks.mapNotNull { block ->
        val remaining = block.exercises.filterNot { it.id == exerciseId }
        if (remaining.isEmpty()) null else block.copy(exercises = remaining)
    }
    // The current block is kept if it survives, otherwise the first incomplete block, otherwise
    // the first block, or null when none remain.
    val resolvedCurrentBlock = updatedBlocks.firstOrNull { it.id == currentBlockId }
        ?: updatedBlocks.firstOrNull { !it.isCompleted }
        ?: updatedBlocks.firstOrNull()
    return copy(
        blocks = updatedBlocks,
        currentBlockId = resolvedCurrentBlock?.id,
        restEndsAt = if (updatedBlocks.isEmpty()) null else restEndsAt,
        upNext = resolvedCurrentBlock?.isCompleted == true,
    )
}
