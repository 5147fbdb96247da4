/*
 * Turns a completed workout into an immutable feed entry, and can turn that entry back into a
 * routine. The companion's make builds the snapshot. It looks up exercise names in the library and
 * falls back to the raw id, and when hideWeights is true it sets both per-set weights and total
 * volume to null. Reactions live in two fields: reactedBy lists who reacted, in order, and
 * reactions holds only explicit kinds, so a user missing from the map counts as HIGH_FIVE.
 * withReaction never mutates; it returns a new copy.
 */
package com.lorroto.core.social

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Exercise
import com.lorroto.core.Muscle
import com.lorroto.core.MuscleLoad
import com.lorroto.core.PlannedSet
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.SetTarget
import com.lorroto.core.SetType
import com.lorroto.core.WorkoutTitle
import com.lorroto.core.secondsBetween
import java.time.Instant

/** Immutable "birdseye" snapshot for the social feed — exercise names resolved through the library. */
data class WorkoutSnapshot(
    val id: String,
    val ownerId: String,
    val name: String,
    val startedAt: Instant,
    val endedAt: Instant,
    val exercises: List<ExerciseSummary>,
    /** null when the weights are hidden (privacy toggle). */
    val volume: Double?,
    val muscles: Map<Muscle, Double>,
    val hideWeights: Boolean,
    val reactedBy: List<String> = emptyList(),
    /** Optional reaction each user placed (by userId) — absent ⇒ default HIGH_FIVE. */
    val reactions: Map<String, Reaction> = emptyMap(),
) {
    data class ExerciseSummary(
        val exerciseId: String,
        val name: String,
        val sets: List<SetSummary>,
    )

    data class SetSummary(
        val type: SetType,
        val weight: Double?,
        val reps: Int?,
        val duration: Double?,
    )

    val duration: Double get() = startedAt.secondsBetween(endedAt)
    /**
     * Counts every set whose type is not WARMUP across all exercises, so two exercises with one
     * warmup and three working sets each give 6.
     */
    val workingSetCount: Int get() = exercises.sumOf { ex -> ex.sets.count { it.type != SetType.WARMUP } }

    /** Reactions grouped by kind, most popular first. */
    val reactionKinds: List<Reaction>
        get() {
            // Users in reactedBy with no map entry fall back to HIGH_FIVE, so reactedBy [a, b, c]
            // with reactions {a: X} counts HIGH_FIVE 2 and X 1.
            val counts = reactedBy.groupingBy { reactions[it] ?: Reaction.HIGH_FIVE }.eachCount()
            // Walking Reaction.entries keeps only kinds that occur, and the stable sort leaves
            // equal counts in enum declaration order.
            return Reaction.entries.filter { it in counts }.sortedByDescending { counts.getValue(it) }
        }

    /**
     * reactedBy alone decides whether a user has reacted; a map entry for a user not in reactedBy
     * is ignored.
     */
    fun reaction(of: String): Reaction? =
        if (of in reactedBy) reactions[of] ?: Reaction.HIGH_FIVE else null

    /** Sets (or removes, when [reaction] is null) [by]'s reaction — idempotent. */
    fun withReaction(reaction: Reaction?, by: String): WorkoutSnapshot =
        if (reaction == null) {
            // Removes the user from both fields so no stale explicit kind remains; removing a user
            // who never reacted yields an equal copy.
            copy(reactedBy = reactedBy - by, reactions = reactions - by)
        } else {
            // Keeps reactedBy free of duplicates and keeps the user's original position, while the
            // map entry is overwritten with the new kind.
            copy(
                reactedBy = if (by in reactedBy) reactedBy else reactedBy + by,
                reactions = reactions + (by to reaction),
            )
        }

    /** Re-imports this workout as a routine, one block per exercise. */
    fun routine(name: String, rest: Int, now: Instant = Instant.now()): Routine {
        // Each exercise becomes its own block holding one RoutineExercise, and the same rest value
        // goes to both the exercise's restSeconds and the block.
        val routineBlocks = exercises.map { ex ->
            val sets = ex.sets.map {
                PlannedSet(
                    type = it.type,
                    target = SetTarget(weight = it.weight, reps = it.reps, duration = it.duration),
                )
            }
            RoutineBlock.create(
                listOf(RoutineExercise(exerciseId = ex.exerciseId, sets = sets, restSeconds = rest)),
                rest,
            )
        }
        // createdAt and updatedAt share one now value.
        return Routine(name = name, blocks = routineBlocks, createdAt = now, updatedAt = now)
    }

    companion object {
        /**
         * Build from a completed workout. [library] resolves
         * exercise names. Weights are stripped when [hideWeights] is true.
         */
        fun make(
            workout: CompletedWorkout,
            ownerId: String,
            library: (String) -> Exercise?,
            hideWeights: Boolean,
            warmupFactor: Double = 0.25,
        ): WorkoutSnapshot {
            val exercises = workout.exercises.map { se ->
                val name = library(se.exerciseId)?.name ?: se.exerciseId
                ExerciseSummary(
                    exerciseId = se.exerciseId,
                    name = name,
                    sets = se.sets.map { set ->
                        SetSummary(
                            type = set.type,
                            weight = if (hideWeights) null else set.actual.weight,
                            reps = set.actual.reps,
                            duration = set.actual.duration,
                        )
                    },
                )
            }
            // Muscle load is computed from workout.blocks with warmupFactor, 0.25 by default, and
            // is kept even when weights are hidden.
            val muscles = MuscleLoad.normalized(MuscleLoad.raw(workout.blocks, library, warmupFactor))
            // reactedBy and reactions take their empty defaults, so a fresh snapshot has no
            // reactions.
            return WorkoutSnapshot(
                id = workout.id,
                ownerId = ownerId,
                name = WorkoutTitle.make(workout, library, false),
                startedAt = workout.startedAt,
                endedAt = workout.endedAt,
                exercises = exercises,
                volume = if (hideWeights) null else workout.volume(library),
                muscles = muscles,
                hideWeights = hideWeights,
            )
        }
    }
}
