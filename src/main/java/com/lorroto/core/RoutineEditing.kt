/*
 * Builds edited copies of a Routine and returns them, leaving the input routine unchanged; no edit
 * here mutates it. Exercise details and earlier performance come in as lookup functions, so this
 * object holds no state and its calls can happen in any order. A routine is an ordered list of
 * blocks, and a block that holds several exercises is treated as a superset. Merging, splitting
 * and removing from a superset recompute rest values through RestRules, and replacing an exercise
 * resets set targets through defaultTarget.
 */
package com.lorroto.core

import java.time.Instant

object RoutineEditing {
    const val DEFAULT_NAME = "My Routine"

    /**
     * A null exercise, or any load kind other than TIMED or CARDIO, falls back to a 10-rep target.
     */
    fun defaultTarget(exercise: Exercise?): SetTarget =
        when (exercise?.loadKind) {
            LoadKind.TIMED -> SetTarget(duration = 60.0)
            LoadKind.CARDIO -> SetTarget(duration = 600.0)
            else -> SetTarget(reps = 10)
        }

    /**
     * isBlank also counts whitespace-only names, so a name of just spaces is replaced too.
     */
    fun named(routine: Routine): Routine =
        if (routine.name.isBlank()) routine.copy(name = DEFAULT_NAME) else routine

    fun addingExercises(
        routine: Routine,
        ids: List<String>,
        library: (String) -> Exercise?,
        previous: (String) -> PreviousPerformance?,
        defaultSetCount: Int,
        defaultRestSeconds: Int,
    ): Routine {
        val blocks =
            ids.map { id ->
                val old =
                    previous(id)
                        ?.sets
                        .orEmpty()
                        .filter { it.type != SetType.WARMUP }
                // Earlier sets are copied one for one and padded with defaults up to
                // defaultSetCount. For example, 3 earlier non-warmup sets with a default of 2
                // gives 3 copied sets, while 1 earlier set with a default of 3 gives 1 copied set
                // and 2 default ones.
                val count = maxOf(old.size, defaultSetCount)
                val planned =
                    (0 until count).map { index ->
                        PlannedSet(
                            type = SetType.NORMAL,
                            target = if (index < old.size) old[index].values else defaultTarget(library(id)),
                        )
                    }
                // Each added id gets its own single-exercise block, appended after the existing
                // blocks in the order given by ids.
                RoutineBlock.create(
                    exercises = listOf(RoutineExercise(exerciseId = id, sets = planned)),
                    restSeconds = defaultRestSeconds,
                )
            }
        return routine.copy(blocks = routine.blocks + blocks)
    }

    fun replacing(
        routine: Routine,
        routineExerciseId: String,
        with: String,
        library: (String) -> Exercise?,
    ): Routine =
        updatingExercise(routine, routineExerciseId) { exercise ->
            val replacement = library(with)
            // If neither id is found in the library, both kinds are null and count as equal, so
            // the targets are kept.
            val currentKind = library(exercise.exerciseId)?.loadKind
            val replacementKind = replacement?.loadKind
            // Sets keep their targets only when the load kind stays the same.
            val sets =
                if (currentKind != replacementKind) {
                    // Every set gets the same fresh target, which drops any per-set differences.
                    val target = defaultTarget(replacement)
                    exercise.sets.map { it.copy(target = target) }
                } else {
                    exercise.sets
                }
            exercise.copy(exerciseId = with, sets = sets)
        }

    fun updatingExercise(
        routine: Routine,
        routineExerciseId: String,
        transform: (RoutineExercise) -> RoutineExercise,
    ): Routine =
        routine.copy(
            blocks =
                routine.blocks.map { block ->
                    if (block.exercises.any { it.id == routineExerciseId }) {
                        // Only blocks that contain the id are rebuilt, and the rest are returned
                        // as the same instances. If no block matches, the blocks come back
                        // unchanged.
                        block.copy(
                            exercises =
                                block.exercises.map { exercise ->
                                    if (exercise.id == routineExerciseId) transform(exercise) else exercise
                                },
                        )
                    } else {
                        block
                    }
                },
        )

    fun movingBlock(routine: Routine, index: Int, by: Int): Routine {
        val target = index + by
        if (index !in routine.blocks.indices || target !in routine.blocks.indices) return routine
        val blocks = routine.blocks.toMutableList()
        // This swaps two blocks. The second assignment reads from routine.blocks because
        // blocks[index] has just been overwritten. For example, index 1 with by -1 swaps blocks 0
        // and 1.
        blocks[index] = blocks[target]
        blocks[target] = routine.blocks[index]
        return routine.copy(blocks = blocks)
    }

    fun removingBlock(routine: Routine, index: Int): Routine {
        if (index !in routine.blocks.indices) return routine
        return routine.copy(blocks = routine.blocks.filterIndexed { currentIndex, _ -> currentIndex != index })
    }

    fun merging(routine: Routine, blockIds: List<String>): Routine {
        // Indices follow routine order, not the order of blockIds, so the merged exercises keep
        // their order in the routine.
        val indices = routine.blocks.indices.filter { routine.blocks[it].id in blockIds }
        if (indices.size < 2) return routine

        val selectedBlocks = indices.map { routine.blocks[it] }
        // The rests are listed in the same order as the flattened exercises, so
        // supersetRests[index] below lines up with each merged exercise.
        val rests = selectedBlocks.flatMap { block -> block.exercises.indices.map(block::rest) }
        val supersetRests = RestRules.superset(rests)
        val merged =
            selectedBlocks
                .flatMap(RoutineBlock::exercises)
                .mapIndexed { index, exercise -> exercise.copy(restSeconds = supersetRests[index]) }
        // The merged superset takes the place of the first selected block; the others are dropped.
        val firstIndex = indices.first()
        val firstBlock = routine.blocks[firstIndex].copy(exercises = merged)

        return routine.copy(
            blocks =
                routine.blocks.mapIndexedNotNull { index, block ->
                    when (index) {
                        // firstIndex is itself in indices, so it has to be matched before the null
                        // branch.
                        firstIndex -> firstBlock
                        in indices -> null
                        else -> block
                    }
                },
        )
    }

    fun splitting(routine: Routine, index: Int): Routine {
        val block = routine.blocks.getOrNull(index) ?: return routine
        val split =
            block.exercises.mapIndexed { exerciseIndex, exercise ->
                val rest = RestRules.standalone(block.rest(exerciseIndex), block.longestRest)
                RoutineBlock.create(
                    id = if (exerciseIndex == 0) block.id else newUuid(),
                    exercises = listOf(exercise.copy(restSeconds = rest)),
                    restSeconds = rest,
                )
            }
        // The split blocks take the original block's place, and the blocks around them keep their
        // order.
        return routine.copy(blocks = routine.blocks.take(index) + split + routine.blocks.drop(index + 1))
    }

    fun removingFromSuperset(routine: Routine, blockId: String, routineExerciseId: String): Routine =
        routine.copy(
            blocks =
                routine.blocks.mapNotNull { block ->
                    if (block.id != blockId) return@mapNotNull block

                    // This is read before the removal, so the fallback still takes the removed
                    // exercise into account.
                    val fallbackRest = block.longestRest
                    val remaining = block.copy(exercises = block.exercises.filterNot { it.id == routineExerciseId })
                    // A superset left with a single exercise becomes a standalone block.
                    val normalized =
                        if (remaining.exercises.size == 1) {
                            // This also runs when the id matched nothing in a block that already
                            // had one exercise.
                            val rest = RestRules.standalone(remaining.rest(0), fallbackRest)
                            remaining.copy(exercises = listOf(remaining.exercises[0].copy(restSeconds = rest)))
                        } else {
                            remaining
                        }
                    // A block left with no exercises is dropped from the routine.
                    normalized.takeIf { it.exercises.isNotEmpty() }
                },
        )

    fun addingSet(item: RoutineExercise): RoutineExercise =
        item.copy(
            sets =
                item.sets +
                    PlannedSet(
                        type = SetType.NORMAL,
                        target = item.sets.lastOrNull()?.target ?: SetTarget(reps = 10),
                    ),
        )

    fun duplicate(routine: Routine, now: Instant): Routine {
        val copiedId = newUuid()
        // Every block and routine-exercise id is replaced, so the copy shares none of these ids
        // with the source.
        val copiedName = t("%1\$s Copy", routine.name)
        val copiedBlocks =
            routine.blocks.map { block ->
                block.copy(
                    id = newUuid(),
                    exercises = block.exercises.map { it.copy(id = newUuid()) },
                )
            }
        return routine.copy(id = copiedId, name = copiedName, blocks = copiedBlocks, updatedAt = now)
    }
}
