/*
 * Session holds an in-progress workout as an immutable value, and every operation returns a new
 * copy that the init block validates again. startTimer puts a timed deadline on the current set.
 * completeSet stamps that set, clears all timers and then starts a rest, sets upNext, or neither.
 * reconcile applies deadlines that have already passed, and finish reconciles before keeping only
 * completed sets in a CompletedWorkout.
 */
package com.lorroto.core.legacy

import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

/**
 * When id is omitted, a fresh random UUID string is generated, so sessions built without an
 * explicit id get distinct ids.
 */
@Serializable
data class Session(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val routineId: String? = null,
    val startedAt: Long,
    val blocks: List<Block>,
    val currentBlockId: String?,
    val restEndsAt: Long? = null,
    val timedEndsAt: Long? = null,
    val upNext: Boolean = false,
    val timedStartedAt: Long? = null
) {
    /**
     * These checks also run for every copy() made by the methods below, so a transition that
     * breaks one of these rules throws instead of returning a Session.
     */
    init {
        require(id.isNotBlank()) { "Session id must not be blank" }
        require(name.isNotBlank()) { "Session name must not be blank" }
        // A null currentBlockId is allowed, and then currentBlock, currentExercise and currentSet
        // are all null.
        require(currentBlockId == null || blocks.any { it.id == currentBlockId }) { "Current block must belong to this session" }
        require(restEndsAt == null || timedEndsAt == null) { "Rest and timed-set timers cannot run together" }
        // Start and end are kept together because adjustTimer needs both to recompute
        // durationSeconds.
        require((timedEndsAt == null) == (timedStartedAt == null)) { "Timed-set start and end deadlines must be set together" }
    }

    val currentBlock: Block?
        get() = blocks.firstOrNull { it.id == currentBlockId }

    val currentExercise: WorkoutExercise?
        get() {
            val block = currentBlock ?: return null
            // Null when Block.nextPosition reports no unfinished set in the current block.
            val position = block.nextPosition() ?: return null
            return block.exercises[position.exerciseIndex]
        }

    val currentSet: WorkoutSet?
        get() {
            val block = currentBlock ?: return null
            val position = block.nextPosition() ?: return null
            return block.exercises[position.exerciseIndex].sets[position.setIndex]
        }

    /**
     * The first block in list order that is neither the current block nor completed, or null if
     * there is none.
     */
    val suggestedBlock: Block?
        get() = blocks.firstOrNull { it.id != currentBlockId && !it.isCompleted }

    fun completeSet(now: Long): Session {
        val blockIndex = blocks.indexOfFirst { it.id == currentBlockId }
        require(blockIndex >= 0) { "There is no current block" }
        val block = blocks[blockIndex]
        val position = checkNotNull(block.nextPosition()) { "There is no unfinished set" }
        val timedEnd = timedEndsAt
        // Completing a timed set before its deadline throws, so callers wait for the deadline or
        // go through reconcile.
        require(timedEnd == null || now >= timedEnd) { "Timed set has not reached its deadline" }
        // A timed set counts as finished at its deadline, not at the moment it is reported.
        val completedAt = timedEnd ?: now

        val exercise = block.exercises[position.exerciseIndex]
        val newSets = exercise.sets.toMutableList()
        newSets[position.setIndex] = newSets[position.setIndex].copy(completedAt = completedAt)
        val newExercises = block.exercises.toMutableList()
        newExercises[position.exerciseIndex] = exercise.copy(sets = newSets)
        val newBlocks = blocks.toMutableList()
        newBlocks[blockIndex] = block.copy(exercises = newExercises)
        // All timer fields and upNext are cleared first, and the branches below re-set at most one
        // of restEndsAt or upNext.
        val changed = copy(blocks = newBlocks, restEndsAt = null, timedEndsAt = null, upNext = false, timedStartedAt = null)
        val updatedBlock = changed.blocks[blockIndex]
        val nextPosition = updatedBlock.nextPosition()
        val hasOtherIncompleteBlock = changed.blocks.any { it.id != updatedBlock.id && !it.isCompleted }
        // If the block is now finished and no other block is incomplete, upNext is set without any
        // rest. Otherwise restAfter decides, and a zero rest goes straight to upNext.
        if (updatedBlock.isCompleted) {
            if (!hasOtherIncompleteBlock) return changed.copy(upNext = true)
            val restSeconds = updatedBlock.restAfter(position.exerciseIndex)
            return if (restSeconds > 0) {
                // For example, completedAt 60_000 and restSeconds 90 give restEndsAt 150_000.
                changed.copy(restEndsAt = completedAt + restSeconds * 1000L)
            } else {
                changed.copy(upNext = true)
            }
        }
        // Inside a superset round, moving on to the next exercise uses the finished exercise's own rest.
        val restSeconds = if (updatedBlock.isSuperset && nextPosition != null && nextPosition.setIndex == position.setIndex && nextPosition.exerciseIndex != position.exerciseIndex) {
            updatedBlock.exercises[position.exerciseIndex].restSeconds
        } else {
            // Every other case, including moving to the next round of a superset, uses the block's
            // restAfter value.
            updatedBlock.restAfter(position.exerciseIndex)
        }
        return if (restSeconds > 0) {
            changed.copy(restEndsAt = completedAt + restSeconds * 1000L)
        } else {
            // No rest and the block is unfinished, so the session stays on the same block with no
            // timer running.
            changed
        }
    }

    /**
     * An elapsed timed set is completed at its deadline. If the rest that follows has also
     * elapsed, it is skipped. For example, deadline 100_000 with 30 s rest gives restEndsAt
     * 130_000, and at now 140_000 the result has no timer.
     */
    fun reconcile(now: Long): Session {
        timedEndsAt?.let { deadline ->
            if (now >= deadline) {
                val completed = completeSet(deadline)
                return if (completed.restEndsAt != null && now >= completed.restEndsAt) {
                    completed.skipRest()
                } else {
                    completed
                }
            }
        }
        // With no timed set running, only an expired rest is cleared.
        return if (restEndsAt != null && now >= restEndsAt) skipRest() else this
    }

    fun skipRest(): Session {
        if (restEndsAt == null) return this
        val block = currentBlock
        // upNext follows the same rule as completeSet: it is set only when the current block is
        // finished.
        return copy(restEndsAt = null, upNext = block != null && block.isCompleted)
    }

    /**
     * A running rest takes priority over the timed set. The new deadline is clamped to now, so a
     * -15 with 10 s left ends the timer at now.
     */
    fun adjustTimer(seconds: Int, now: Long): Session {
        require(seconds == 15 || seconds == -15) { "Timer adjustment must be exactly +15 or -15 seconds" }
        val deltaMillis = seconds * 1000L
        restEndsAt?.let { deadline ->
            return copy(restEndsAt = maxOf(now, deadline + deltaMillis))
        }
        val timedDeadline = checkNotNull(timedEndsAt) { "No timer is running" }
        val startedAt = checkNotNull(timedStartedAt) { "Timed-set start is missing" }
        // Same clamp as rest. The stored durationSeconds may then differ from the originally started
        // duration.
        val newDeadline = maxOf(now, timedDeadline + deltaMillis)
        // For example, startedAt 0 and deadline 60_000 with +15 give 75_000, or 75 seconds. With
        // -15 at now 70_000 the clamp gives 70.
        val newTimerSeconds = (((newDeadline - startedAt) / 1_000.0).roundToInt()).coerceAtLeast(0)
        return updateCurrentSetValues { it.copy(durationSeconds = newTimerSeconds) }.copy(timedEndsAt = newDeadline)
    }

    /**
     * Writes the planned duration into the current set's values and starts the timed deadline.
     * Both timed fields are set together, as init requires.
     */
    fun startTimer(now: Long, seconds: Int): Session {
        require(seconds > 0) { "Timer duration must be positive" }
        require(restEndsAt == null && timedEndsAt == null) { "A timer is already running" }
        checkNotNull(currentSet) { "There is no unfinished set" }
        return updateCurrentSetValues { it.copy(durationSeconds = seconds) }
            .copy(timedEndsAt = now + seconds * 1000L, timedStartedAt = now)
    }

    fun switchTo(blockId: String): Session {
        require(blocks.any { it.id == blockId }) { "Block does not belong to this session" }
        require(timedEndsAt == null) { "Cannot switch blocks while a timed set is running" }
        // Switching during a rest keeps restEndsAt running, and only upNext is cleared.
        return copy(currentBlockId = blockId, upNext = false)
    }

    /**
     * Reconciling first means a timed set whose deadline has passed is counted. Exercises and
     * blocks with no completed sets are dropped, and now becomes the end time.
     */
    fun finish(now: Long): CompletedWorkout {
        val reconciled = reconcile(now)
        val completedBlocks = reconciled.blocks.mapNotNull { block ->
            val exercises = block.exercises.mapNotNull { exercise ->
                val sets = exercise.sets.filter { it.isCompleted }
                if (sets.isEmpty()) null else exercise.copy(sets = sets)
            }
            if (exercises.isEmpty()) null else block.copy(exercises = exercises)
        }
        return CompletedWorkout(reconciled.id, reconciled.name, reconciled.startedAt, now, completedBlocks)
    }

    /**
     * Uses the same current-position lookup as completeSet and rebuilds the block, exercise and
     * set path, replacing only the set's values.
     */
    private fun updateCurrentSetValues(transform: (SetValues) -> SetValues): Session {
        val blockIndex = blocks.indexOfFirst { it.id == currentBlockId }
        require(blockIndex >= 0) { "There is no current block" }
        val block = blocks[blockIndex]
        val position = checkNotNull(block.nextPosition()) { "There is no unfinished set" }
        val exercise = block.exercises[position.exerciseIndex]
        val sets = exercise.sets.toMutableList()
        sets[position.setIndex] = sets[position.setIndex].copy(values = transform(sets[position.setIndex].values))
        val exercises = block.exercises.toMutableList()
        exercises[position.exerciseIndex] = exercise.copy(sets = sets)
        val blocks = blocks.toMutableList()
        blocks[blockIndex] = block.copy(exercises = exercises)
        return copy(blocks = blocks)
    }
}
