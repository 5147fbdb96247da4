/*
 * Applies review changes one at a time to an immutable Routine, with each step building a new copy
 * rather than editing in place. Exercises are found by exercise id through locate, which returns
 * the first block and position, and update/updating rebuild only that one entry. Swaps and
 * additions look up exercise details through the library function and loads through the weight
 * function. Changes that cannot apply leave the routine as it was, while replacingExercise throws
 * AIException instead.
 */
package com.lorroto.core.ai

import com.lorroto.core.Exercise
import com.lorroto.core.LoadKind
import com.lorroto.core.PlannedSet
import com.lorroto.core.RestRules
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.SetType
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.t
import java.time.Instant

/** Applies individual proposed changes to a routine. */
object ReviewChanges {
    /** Applies the included changes and returns a new timestamped routine. */
    fun apply(
        changes: List<RoutineChange>,
        routine: Routine,
        library: (String) -> Exercise?,
        now: Instant = Instant.now(),
        weight: (String, Int) -> Double?,
    ): Routine {
        // Each branch reassigns current, so later changes see the result of earlier ones in list
        // order.
        var current = routine
        // Maps an original exercise id to the id that replaced it, and is filled only after a swap
        // succeeds.
        val replacements = mutableMapOf<String, String>()
        changes.forEach { change ->
            // One exercise may be listed in both a swap and a later
            // superset/add change in the same review. Consequently,
            // references follow the replacement to the exercise
            // actually applied to the routine.
            val exercise = change.exerciseId?.let { replacements[it] ?: it }
            when (change.kind) {
                RoutineChange.Kind.SETS -> {
                    val count = change.sets
                    // A missing count or exercise skips the change; setCount clamps the count to
                    // 1..8.
                    if (count != null && exercise != null) {
                        current = current.update(exercise) { it.setCount(count) }
                    }
                }
                RoutineChange.Kind.REPS -> {
                    val points = exercise
                    val low = change.repsMin
                    if (points != null && low != null) {
                        // The upper bound is never below the lower one: 10..8 becomes 10..10, and
                        // a missing repsMax gives low..low.
                        val high = maxOf(change.repsMax ?: low, low)
                        // Weight is looked up only for exercises whose load kind uses weight;
                        // otherwise null is passed and setReps keeps each set's existing weight.
                        val weighted = library(points)?.loadKind?.usesWeight == true
                        current = current.update(points) {
                            // The target is the midpoint rounded up, so 8..12 gives (8+12+1)/2 =
                            // 10 and 8..11 also gives 10.
                            it.setReps(low, high, if (weighted) weight(points, (low + high + 1) / 2) else null)
                        }
                    }
                }
                RoutineChange.Kind.SWAP -> {
                    val replacement = change.newExerciseId
                    if (replacement != null && exercise != null) {
                        // A null from swap ends only this change; the map is not updated, so later
                        // changes still refer to the old id.
                        val swapped = swap(current, exercise, replacement, library, weight) ?: return@forEach
                        // The key is the raw id from the change, so a later swap of the same id
                        // moves the mapping on: A→B then A→C resolves to B and records A→C.
                        change.exerciseId?.let { replacements[it] = replacement }
                        current = swapped
                    }
                }
                RoutineChange.Kind.REST -> {
                    val seconds = change.restSeconds
                    if (seconds != null && exercise != null) {
                        // Rest is written to the last exercise of the block holding this exercise,
                        // which in a multi-exercise block may be a different entry; seconds are
                        // clamped to 0..600.
                        val position = locate(current, exercise)?.first
                        if (position != null) current = current.updating(
                            position, current.blocks[position].exercises.lastIndex,
                        ) { it.copy(restSeconds = seconds.coerceIn(0, 600)) }
                    }
                }
                RoutineChange.Kind.ADD -> {
                    // The resolved exercise serves only as an anchor for placement and may be
                    // null.
                    val points = change.newExerciseId ?: return@forEach
                    current = add(current, points, exercise, change, library, weight)
                }
                RoutineChange.Kind.SUPERSET -> {
                    // The partner id is also resolved through earlier swaps.
                    val other = change.otherExerciseId?.let { replacements[it] ?: it }
                    if (other != null && exercise != null) current = superset(current, exercise, other)
                }
                RoutineChange.Kind.REMOVE -> {
                    if (exercise != null) current = remove(current, exercise)
                }
            }
        }
        // updatedAt is set even when no change applied.
        return current.copy(updatedAt = now)
    }

    /**
     * Applies a replacement chosen from this review session. The exercise
     * at [itemId] must still be the exact entry that was read, and the new
     * exercise must not be present elsewhere, so stale commands and
     * duplicate exercises remain impossible.
     */
    @Throws(AIException::class)
    fun replacingExercise(
        itemId: String,
        routine: Routine,
        expected: String,
        new: String,
        library: (String) -> Exercise?,
        now: Instant = Instant.now(),
        weight: (String, Int) -> Double?,
    ): Routine {
        val exercise = library(new)
        // This rejects an unknown new exercise, a replacement with itself, and a new exercise
        // already present anywhere in the routine.
        if (exercise == null || new == expected || locate(routine, new) != null) {
            throw AIException(replacementMessage())
        }
        routine.blocks.forEachIndexed { blockIndex, block ->
            val index = block.exercises.indexOfFirst { it.id == itemId && it.exerciseId == expected }
            // Both the item id and its current exercise id must match, so an entry changed since
            // it was read falls through to the throw below.
            if (index >= 0) {
                return swapItem(routine, blockIndex, index, exercise, weight).copy(updatedAt = now)
            }
        }
        throw AIException(replacementMessage())
    }

    /** Explains why a requested replacement cannot be accepted. */
    fun replacementMessage(): String =
        t("This replacement no longer fits the routine. The exercise may have changed, or the alternative is already included.")

    /** Finds the first location of an exercise, or null when it is absent. */
    internal fun locate(routine: Routine, id: String): Pair<Int, Int>? {
        // The search runs block by block and then by exercise order, matching on exerciseId only,
        // so the first occurrence wins.
        routine.blocks.forEachIndexed { blockIndex, block ->
            val exerciseIndex = block.exercises.indexOfFirst { it.exerciseId == id }
            if (exerciseIndex >= 0) return blockIndex to exerciseIndex
        }
        return null
    }

    /** Returns a copy with one exercise transformed and everything else
     * intact. */
    private fun Routine.updating(
        b: Int, e: Int, transform: (RoutineExercise) -> RoutineExercise,
    ): Routine = copy(blocks = blocks.mapIndexed { blockIndex, block ->
        if (blockIndex != b) block else block.copy(
            exercises = block.exercises.mapIndexed { exerciseIndex, exercise ->
                if (exerciseIndex == e) transform(exercise) else exercise
            },
        )
    })

    /** Applies [transform] to one occurrence in the first block containing
     * it. */
    private fun Routine.update(id: String, transform: (RoutineExercise) -> RoutineExercise): Routine {
        // An absent id returns the receiver unchanged.
        val (b, e) = locate(this, id) ?: return this
        return updating(b, e, transform)
    }

    /** Replaces the current entry by a new, fully configured exercise. */
    private fun swap(
        routine: Routine,
        id: String,
        newId: String,
        library: (String) -> Exercise?,
        weight: (String, Int) -> Double?,
    ): Routine? {
        // The new exercise must be known and not already present before the old one is searched
        // for; any failure returns null.
        val exercise = library(newId) ?: return null
        if (locate(routine, newId) != null) return null
        val (b, e) = locate(routine, id) ?: return null
        return swapItem(routine, b, e, exercise, weight)
    }

    /** Swaps the occurrence identified by block and exercise index. */
    private fun swapItem(
        routine: Routine, b: Int, e: Int, info: Exercise, weight: (String, Int) -> Double?,
    ): Routine = routine.updating(b, e) { item ->
        val working = TrainingAnalysis.hardSets(item)
        // The rep target comes from the first non-warmup set, and defaults to 10 when there is
        // none or it has no reps.
        val repetitions = item.sets.firstOrNull { it.type != SetType.WARMUP }?.target?.reps ?: 10
        // The note and the field after it start empty for the new exercise.
        item.copy(
            item.id,
            info.id,
            sets(
                info,
                maxOf(working, 1),
                repetitions,
                item.sets.size - working,
                weight,
            ),
            null,
            null,
        )
    }

    /** Warm-up sets followed by identical working sets; timed kinds get timed sets only. */
    private fun sets(
        info: Exercise, working: Int, repetitions: Int, warmups: Int,
        weight: (String, Int) -> Double?,
    ): List<PlannedSet> = when (info.loadKind) {
        // Timed and cardio kinds ignore repetitions and warmups, and each set is 45.0.
        LoadKind.TIMED, LoadKind.CARDIO -> List(working) { PlannedSet.timed(45.0) }
        else -> {
            // The load may be null, and the same value goes to the warmups and to every working
            // set.
            val load = weight(info.id, repetitions)
            AIPlan.warmups(warmups, load, info.loadKind) +
                List(working) { PlannedSet.normal(load, repetitions) }
        }
    }

    /** Adjusts the number of working sets, copying the last working set's target. */
    private fun RoutineExercise.setCount(count: Int): RoutineExercise {
        val requested = count.coerceIn(1, 8)
        var current = TrainingAnalysis.hardSets(this)
        // Exercises without hard sets are left unchanged.
        if (current <= 0) return this
        val all = sets.toMutableList()
        while (current < requested) {
            val index = all.indexOfLast { it.type != SetType.WARMUP }
            if (index < 0) break
            // Each new set copies the type and target of the last non-warmup set and goes right
            // after it; 2 warmups plus 3 working sets with count 5 gain two copies at the end.
            all.add(index + 1, PlannedSet(type = all[index].type, target = all[index].target))
            current++
        }
        // Sets are removed from the last non-warmup position backwards; the breaks stop the loops
        // when no non-warmup set remains.
        while (current > requested) {
            val index = all.indexOfLast { it.type != SetType.WARMUP }
            if (index < 0) break
            all.removeAt(index)
            current--
        }
        return copy(sets = all)
    }

    private fun RoutineExercise.setReps(low: Int, high: Int, working: Double?): RoutineExercise {
        val repetitions = (low + high + 1) / 2
        // The old range is null when repsMin is unset, and its upper bound is at least the lower
        // one.
        val oldRange = repsMin?.let { it to maxOf(repsMax ?: it, it) }
        val all = sets.map {
            // Warmup and timed sets keep their targets.
            if (it.type == SetType.WARMUP || it.target.duration != null) it
            else it.copy(target = it.target.copy(weight = working ?: it.target.weight, reps = repetitions))
        }
        val updated = copy(sets = all)
        // The rep range is stored only when at least one untimed working set exists.
        val range = if (all.any { it.type != SetType.WARMUP && it.target.duration == null }) updated.copy(repsMin = low, repsMax = high) else updated
        // Only an existing note is rewritten, so the new range replaces the old one inside it.
        val currentNote = note ?: return range
        return range.copy(note = RepRangeNote.replacing(currentNote, oldRange, low, high))
    }

    private fun superset(routine: Routine, id: String, other: String): Routine {
        if (id == other) return routine
        val a = locate(routine, id) ?: return routine
        val b = locate(routine, other) ?: return routine
        // Both exercises must be in different blocks, and neither block may already be a superset.
        if (a.first == b.first || routine.blocks[a.first].isSuperset ||
            routine.blocks[b.first].isSuperset
        ) {
            return routine
        }
        // Each block's first rest is passed to RestRules.superset, and entries 0 and 1 of the
        // result are used below.
        val rests = RestRules.superset(listOf(
            routine.blocks[a.first].rest(0), routine.blocks[b.first].rest(0),
        ))
        val first = routine.blocks[a.first].exercises[0].copy(restSeconds = rests[0])
        val second = routine.blocks[b.first].exercises[0].copy(restSeconds = rests[1])
        val blocks = routine.blocks.toMutableList()
        // Only the first exercise of each block is taken, and the merged block uses the second
        // rest as its own.
        blocks[a.first] = blocks[a.first].copy(
            exercises = listOf(first, second), restSeconds = rests[1],
        )
        // Block a is replaced in place, not removed, so index b still points to the partner's
        // block.
        blocks.removeAt(b.first)
        return routine.copy(blocks = blocks)
    }

    private fun remove(routine: Routine, id: String): Routine {
        // A routine with at most one exercise id is never emptied.
        if (routine.exerciseIds.size <= 1) return routine
        val (b, e) = locate(routine, id) ?: return routine
        val block = routine.blocks[b]
        val exercises = block.exercises.toMutableList()
        exercises.removeAt(e)
        val blocks = routine.blocks.toMutableList()
        // An emptied block is dropped; a single leftover gets standalone rest from its own rest
        // (or 0) and the block rest, which is raised to at least 60.
        when (exercises.size) {
            0 -> blocks.removeAt(b)
            1 -> {
                val seconds = exercises[0].restSeconds ?: 0
                exercises[0] = exercises[0].copy(
                    restSeconds = RestRules.standalone(seconds, maxOf(block.restSeconds, 60)),
                )
                blocks[b] = block.copy(exercises = exercises)
            }
            else -> blocks[b] = block.copy(exercises = exercises)
        }
        return routine.copy(blocks = blocks)
    }

    private fun add(
        routine: Routine, newId: String, anchor: String?, change: RoutineChange,
        library: (String) -> Exercise?, weight: (String, Int) -> Double?,
    ): Routine {
        // Unknown or already present exercises leave the routine unchanged.
        val exercise = library(newId) ?: return routine
        if (locate(routine, newId) != null) return routine
        // Defaults and clamps: repsMin 5 with no max gives 5..12, and repsMin 20 gives 20..20;
        // rest defaults to 90 within 30..300.
        val low = (change.repsMin ?: 8).coerceIn(1, 30)
        val high = (change.repsMax ?: maxOf(low, 12)).coerceIn(low, 30)
        val rest = (change.restSeconds ?: 90).coerceIn(30, 300)
        // Sets default to 3 within 1..6, with no warmups.
        val plan = sets(exercise, (change.sets ?: 3).coerceIn(1, 6), (low + high + 1) / 2, 0, weight)
        val item = RoutineExercise(
            exerciseId = newId, sets = plan,
            note = if (exercise.loadKind.usesWeight && exercise.loadKind != LoadKind.TIMED) {
                RepRangeNote.text(low, high)
            } else null,
            restSeconds = rest,
            repsMin = low.takeIf { exercise.loadKind.usesReps },
            repsMax = high.takeIf { exercise.loadKind.usesReps },
        )
        // The new block goes right after the anchor's block, or at the end when the anchor is null
        // or absent.
        val index = anchor?.let { locate(routine, it)?.first?.plus(1) } ?: routine.blocks.size
        val blocks = routine.blocks.toMutableList()
        blocks.add(index, RoutineBlock.create(listOf(item), rest))
        return routine.copy(blocks = blocks)
    }
}
