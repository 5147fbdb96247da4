/*
 * Runs a workout session as a state machine over an immutable WorkoutSession held in the field s.
 * Each public call replaces s with an updated copy and returns the WorkoutEvent values describing
 * the change. completeSet is the hub: it may switch blocks and cut short a running rest, then
 * decides between starting a rest and prompting for the next block. finishTimedSet records the
 * elapsed time and then hands off to completeSet, while endRest can later raise the prompt that a
 * post-block rest deferred.
 */
package com.lorroto.core

import java.time.Instant

/**
 * s is the only state, and because it is a public var, callers can read or replace it between
 * calls.
 */
class SessionEngine(var s: WorkoutSession) {
    fun touch(at: Instant) { s = s.touched(at) }

    fun completeSet(setId: String?, at: Instant): List<WorkoutEvent> {
        val events = mutableListOf<WorkoutEvent>()
        // A null setId means the session's own cursor is used; an unknown id or an absent cursor
        // returns no events and leaves s untouched.
        val cursor = (if (setId != null) s.locate(setId) else s.cursor) ?: return emptyList()
        val targetBlock = s.blocks[cursor.blockIndex]
        // switchTo always returns an empty list, so this records the visit and clears upNext but
        // adds no event.
        if (targetBlock.id != s.currentBlockId) events += switchTo(targetBlock.id, at)
        // Completing a set during a rest logs that rest as skipped, and promptIfNeeded false keeps
        // endRest from raising an up-next prompt here.
        if (s.phase is WorkoutPhase.Resting) events += endRest(at, skipped = true, promptIfNeeded = false)
        s = s.withSet(cursor) { it.copy(completedAt = at) }.withExercise(cursor.blockIndex, cursor.exerciseIndex) {
            it.dropSuggestion(cursor.setIndex, true)
        }
        events += WorkoutEvent.SetCompleted(s.setAt(cursor).id)
        s = s.copy(phase = WorkoutPhase.Lifting, upNext = null)

        // The block is re-read because s was replaced above and the old reference would not show
        // the new completedAt.
        val block = s.blocks[cursor.blockIndex]
        val nextPosition = block.nextPosition
        if (block.isCompleted) {
            events += WorkoutEvent.BlockCompleted(block.id)
            // With no suggested block left, the whole workout is done, so the prompt is raised
            // immediately rather than after a rest.
            if (s.suggestedBlock == null) {
                events += WorkoutEvent.AllBlocksCompleted
                s = s.copy(upNext = UpNextPrompt(UpNextReason.BLOCK_COMPLETED, block.id))
                events += WorkoutEvent.UpNextPrompted(UpNextReason.BLOCK_COMPLETED)
            } else if (block.roundRest(cursor.exerciseIndex) > 0) {
                // afterBlockCompleted true defers the up-next prompt until endRest is called with
                // promptIfNeeded.
                events += startRest(block, block.roundRest(cursor.exerciseIndex), true, at)
            } else {
                s = s.copy(upNext = UpNextPrompt(UpNextReason.BLOCK_COMPLETED, block.id))
                events += WorkoutEvent.UpNextPrompted(UpNextReason.BLOCK_COMPLETED)
            }
        } else if (nextPosition != null && block.isSuperset && nextPosition.setIndex == cursor.setIndex && nextPosition.exerciseIndex != cursor.exerciseIndex) {
            // The next position sharing this set index in another exercise means the superset
            // round continues, so the per-exercise rest is used instead of the round rest.
            events += WorkoutEvent.SupersetAdvanced(block.exercises[nextPosition.exerciseIndex].exerciseId)
            val seconds = block.rest(cursor.exerciseIndex)
            if (seconds > 0) events += startRest(block, seconds, false, at)
        } else if (block.roundRest(cursor.exerciseIndex) > 0) {
            events += startRest(block, block.roundRest(cursor.exerciseIndex), false, at)
        }
        touch(at)
        return events
    }

    private fun startRest(block: SessionBlock, seconds: Int, afterBlockCompleted: Boolean, at: Instant): WorkoutEvent {
        // For example, at 10:00:00 with 90 seconds, endsAt is 10:01:30 and adjustedSeconds starts
        // at 0.
        val endsAt = at.plusSeconds(seconds.toLong())
        val timer = RestTimer(block.id, at, endsAt, seconds, 0, afterBlockCompleted)
        s = s.copy(phase = WorkoutPhase.Resting(timer))
        return WorkoutEvent.RestStarted(endsAt, afterBlockCompleted)
    }

    fun endRest(at: Instant, skipped: Boolean, promptIfNeeded: Boolean): List<WorkoutEvent> {
        val phase = s.phase as? WorkoutPhase.Resting ?: return emptyList()
        val timer = phase.timer ?: return emptyList()
        // The logged end never passes at and never precedes startedAt; a rest started at 10:00
        // with endsAt 10:01:30 logs 10:01:30 if ended at 10:02, or 10:01 if ended at 10:01.
        // Skipped rests log at instead.
        val end = minOf(at, maxOf(timer.endsAt, timer.startedAt))
        val logs = s.restLogs + RestLog(timer.blockId, timer.startedAt, if (skipped) at else end, timer.plannedSeconds, timer.adjustedSeconds, skipped)
        s = s.copy(phase = WorkoutPhase.Lifting, restLogs = logs)
        val events = mutableListOf<WorkoutEvent>(WorkoutEvent.RestEnded(skipped))
        val blockId = s.currentBlockId
        if (promptIfNeeded && timer.afterBlockCompleted && blockId != null) {
            val suggested = s.suggestedBlock
            // Only an explicit false skips the prompt, and only when a suggested block exists; the
            // switch's events are discarded, though they are empty anyway.
            if (s.askUpNextAfterRest == false && suggested != null) {
                switchTo(suggested.id, at)
            } else {
                s = s.copy(upNext = UpNextPrompt(UpNextReason.BLOCK_COMPLETED, blockId))
                events += WorkoutEvent.UpNextPrompted(UpNextReason.BLOCK_COMPLETED)
            }
        }
        return events
    }

    fun adjustTimer(seconds: Double, at: Instant): List<WorkoutEvent> {
        return when (val phase = s.phase) {
            is WorkoutPhase.Resting -> {
                // endsAt is clamped so it never falls before now; with endsAt 10:01:30, at
                // 10:01:00 and -60 seconds, it becomes 10:01:00. adjustedSeconds adds the
                // truncated value, so -30.7 adds -30.
                val timer = phase.timer.copy(endsAt = maxOf(at, phase.timer.endsAt.plusSecondsDouble(seconds)), adjustedSeconds = phase.timer.adjustedSeconds + seconds.toInt())
                s = s.copy(phase = WorkoutPhase.Resting(timer))
                touch(at)
                listOf(WorkoutEvent.RestAdjusted(timer.endsAt))
            }
            is WorkoutPhase.Timing -> {
                val timer = phase.timer.copy(endsAt = maxOf(at, phase.timer.endsAt.plusSecondsDouble(seconds)))
                s = s.copy(phase = WorkoutPhase.Timing(timer))
                touch(at)
                // A timed-set adjustment reuses TimedSetStarted to report the new end.
                listOf(WorkoutEvent.TimedSetStarted(timer.endsAt))
            }
            WorkoutPhase.Lifting -> emptyList()
        }
    }

    fun startTimedSet(at: Instant, defaultDuration: Double): List<WorkoutEvent> {
        val currentSet = s.currentSet ?: return emptyList()
        val events = mutableListOf<WorkoutEvent>()
        if (s.phase is WorkoutPhase.Resting) events += endRest(at, skipped = true, promptIfNeeded = false)
        // A duration already recorded on the set wins over the target, and the caller's default is
        // used only when both are null.
        val duration = currentSet.actual.duration ?: currentSet.target.duration ?: defaultDuration
        val endsAt = at.plusSecondsDouble(duration)
        s = s.copy(phase = WorkoutPhase.Timing(TimedSetTimer(currentSet.id, at, endsAt)))
        touch(at)
        return events + WorkoutEvent.TimedSetStarted(endsAt)
    }

    fun finishTimedSet(at: Instant): List<WorkoutEvent> {
        val phase = s.phase as? WorkoutPhase.Timing ?: return emptyList()
        val timer = phase.timer ?: return emptyList()
        // If the timed set no longer exists, the phase returns to Lifting and no events are
        // emitted.
        val cursor = s.locate(timer.setId) ?: run {
            s = s.copy(phase = WorkoutPhase.Lifting)
            touch(at)
            return emptyList()
        }
        // The elapsed time is capped at endsAt, so finishing late records the planned length.
        val elapsed = secondsBetween(timer.startedAt, minOf(at, timer.endsAt))
        s = s.withSet(cursor) { it.copy(actual = it.actual.copy(duration = elapsed.swiftRounded())) }
            .copy(phase = WorkoutPhase.Lifting)
        // Because the phase is already Lifting, completeSet will not end a rest; it completes the
        // set and calls touch.
        return completeSet(timer.setId, at)
    }

    fun switchTo(blockId: String, at: Instant): List<WorkoutEvent> {
        // An unknown id changes nothing and does not call touch.
        if (s.blocks.none { it.id == blockId }) return emptyList()
        s = s.copy(currentBlockId = blockId, upNext = null)
        val restingPhase = s.phase
        // Leaving a post-block rest clears its flag, so endRest will not prompt for the block just
        // left.
        if (restingPhase is WorkoutPhase.Resting && restingPhase.timer.afterBlockCompleted) {
            s = s.copy(phase = WorkoutPhase.Resting(restingPhase.timer.copy(afterBlockCompleted = false)))
        }
        // Consecutive visits to the same block are stored only once.
        if (s.visits.lastOrNull()?.blockId != blockId) s = s.copy(visits = s.visits + BlockVisit(blockId, at))
        touch(at)
        return emptyList()
    }

    fun removeSet(setId: String, at: Instant) {
        val cursor = s.locate(setId) ?: return
        s = s.withExercise(cursor.blockIndex, cursor.exerciseIndex) { exercise ->
            exercise.copy(sets = exercise.sets.filterIndexed { index, _ -> index != cursor.setIndex })
        }
        val exercise = s.blocks[cursor.blockIndex].exercises[cursor.exerciseIndex]
        // Removing the last set cascades into removeExercise, which may also remove the block.
        if (exercise.sets.isEmpty()) removeExercise(exercise.id, at)
        touch(at)
    }

    fun removeExercise(sessionExerciseId: String, at: Instant) {
        val (blockIndex, exerciseIndex) = s.locateExercise(sessionExerciseId) ?: return
        val blocks = s.blocks.toMutableList()
        val originalBlock = blocks[blockIndex]
        blocks[blockIndex] = originalBlock.copy(exercises = originalBlock.exercises.filterIndexed { index, _ -> index != exerciseIndex })
        s = s.copy(blocks = blocks)
        if (s.blocks[blockIndex].exercises.isEmpty()) {
            val removedId = s.blocks[blockIndex].id
            s = s.copy(blocks = s.blocks.filterIndexed { index, _ -> index != blockIndex })
            if (s.currentBlockId == removedId) {
                // suggestedBlock is evaluated after the removal; if no blocks remain,
                // currentBlockId becomes null.
                val nextId = s.suggestedBlock?.id ?: s.blocks.firstOrNull()?.id
                s = s.copy(currentBlockId = nextId)
            }
        }
        touch(at)
    }
}
