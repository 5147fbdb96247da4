/*
 * Tests WorkoutSession directly, without the controller, covering building from a routine,
 * completing and editing sets, the rest timer, block switching, supersets and finishing. Each
 * transition returns the new session together with a list of WorkoutEvent values. The tests assert
 * both, often chaining one result's session into the next call. The shared session comes from a
 * fixture routine with "bench" at 60 in block A and "squat" at 100 in block B. The expected
 * timings and logs show two bench sets and a 90-second rest.
 */
package com.lorroto.core

import com.lorroto.core.EngineFixtures.T0
import com.lorroto.core.EngineFixtures.at
import com.lorroto.core.EngineFixtures.routine
import com.lorroto.core.WorkoutEvent.BlockCompleted
import com.lorroto.core.WorkoutEvent.RestAdjusted
import com.lorroto.core.WorkoutEvent.RestEnded
import com.lorroto.core.WorkoutEvent.RestStarted
import com.lorroto.core.WorkoutEvent.SetCompleted
import com.lorroto.core.WorkoutEvent.SupersetAdvanced
import com.lorroto.core.WorkoutEvent.UpNextPrompted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutEngineTest {
    private val session = WorkoutSession.fromRoutine(routine("bench" to 60.0, "squat" to 100.0), T0)
    private val blockA = session.blocks[0].id
    private val blockB = session.blocks[1].id
    /**
     * Looks up a set id by block, exercise and set index, in the shared session unless another is
     * passed, as the superset test does after merging.
     */
    private fun setId(block: Int, exercise: Int, set: Int, s: WorkoutSession = session) =
        s.blocks[block].exercises[exercise].sets[set].id

    @Test
    fun startFromRoutineFillsOnlyEmptyActualsFromLastTime() {
        val plan = Routine(name = "Push", blocks = listOf(RoutineBlock.create(listOf(
            RoutineExercise(exerciseId = "bench", sets = listOf(PlannedSet.normal(null, 5), PlannedSet.normal(70.0, 5))),
        ))))
        val last = PreviousPerformance(listOf(
            PreviousPerformance.PerformedSet(SetType.NORMAL, SetTarget(62.5, 5)),
            PreviousPerformance.PerformedSet(SetType.NORMAL, SetTarget(65.0, 5)),
        ))
        // Only the set planned with a null weight takes 62.5 from last time; the set planned at 70
        // keeps 70, though it still records last time's matching target.
        val s = WorkoutSession.fromRoutine(plan, T0, previous = { last })
        val sets = s.blocks[0].exercises[0].sets
        assertEquals(listOf(62.5, 70.0), sets.map { it.actual.weight })
        assertEquals(SetTarget(65.0, 5), sets[1].previous)
        assertEquals(plan.id, s.routineId)
        // A new session begins at block 0, exercise 0, set 0 and logs a visit to the first block
        // at the start time.
        assertEquals(SessionCursor(0, 0, 0), s.cursor)
        assertEquals(listOf(BlockVisit(s.blocks[0].id, T0)), s.visits)
    }

    @Test
    fun completingASetStartsARestThatCanBeAdjustedAndSkipped() {
        val done = session.completeSet(at = at(10))
        // Completing at at(10) with a 90-second rest gives a rest ending at at(100), and the
        // cursor moves on to the second set.
        assertEquals(listOf(SetCompleted(setId(0, 0, 0)), RestStarted(at(100), false)), done.events)
        assertEquals(SessionCursor(0, 0, 1), done.session.cursor)

        val adjusted = done.session.adjustTimer(30.0, at(20))
        // Adding 30 at at(20) pushes the end from at(100) to at(130).
        assertEquals(listOf(RestAdjusted(at(130))), adjusted.events)

        val skipped = adjusted.session.endRest(at(40), skipped = true)
        assertEquals(listOf(RestEnded(true)), skipped.events)
        assertEquals(WorkoutPhase.Lifting, skipped.session.phase)
        // The log records the skipped rest along with its 90 planned seconds and the 30 added.
        assertEquals(listOf(RestLog(blockA, at(10), at(40), 90, 30, true)), skipped.session.restLogs)
    }

    @Test
    fun aDueRestEndsOnTheNextTickAndLogsItsPlannedEnd() {
        val resting = session.completeSet(at = at(10)).session
        // A tick at at(50), before the end, produces no events; one at at(200), well after, ends
        // the rest.
        assertTrue(resting.tick(at(50)).events.isEmpty())
        val ended = resting.tick(at(200))
        assertEquals(listOf(RestEnded(false)), ended.events)
        // The logged end is the planned at(100), not the late tick, so a delayed tick does not
        // lengthen the recorded rest.
        assertEquals(at(100), ended.session.restLogs.single().endedAt)
    }

    @Test
    fun editingACompletedSetKeepsItDoneAndToggleReopensIt() {
        val id = setId(0, 0, 0)
        val edited = session.completeSet(at = at(10)).session.updateSet(id, weight = Some(65.0), at = at(20))
        val set = edited.blocks[0].exercises[0].sets[0]
        assertEquals(65.0, set.actual.weight)
        // Editing a done set changes its weight without reopening it; toggling then reopens it
        // silently and moves the cursor back to it.
        assertTrue(set.isCompleted)

        val reopened = edited.toggleSet(id, at(30))
        assertTrue(reopened.events.isEmpty())
        assertFalse(reopened.session.blocks[0].exercises[0].sets[0].isCompleted)
        assertEquals(SessionCursor(0, 0, 0), reopened.session.cursor)
    }

    @Test
    fun finishingABlockRestsThenPromptsUpNextAndSwitchingMovesOn() {
        val first = session.completeSet(at = at(10)).session.endRest(at(20), skipped = true).session
        val last = first.completeSet(at = at(30))
        // Finishing the last bench set emits BlockCompleted before the rest starts, and this rest
        // ends at at(120) and carries true.
        assertEquals(
            listOf(SetCompleted(setId(0, 0, 1)), BlockCompleted(blockA), RestStarted(at(120), true)),
            last.events,
        )
        // A tick exactly at the planned end ends the rest and, with askUpNextAfterRest left as
        // built, raises the up-next prompt for the finished block.
        val rested = last.session.tick(at(120))
        assertEquals(listOf(RestEnded(false), UpNextPrompted(UpNextReason.BLOCK_COMPLETED)), rested.events)
        assertEquals(UpNextPrompt(UpNextReason.BLOCK_COMPLETED, blockA), rested.session.upNext)

        // Switching clears the prompt and appends a visit to block B at the switch time.
        val switched = rested.session.switchTo(blockB, at(130)).session
        assertEquals(blockB, switched.currentBlockId)
        assertNull(switched.upNext)
        assertEquals(BlockVisit(blockB, at(130)), switched.visits.last())
    }

    @Test
    fun withoutAskingTheEndOfRestGoesToTheSuggestedBlock() {
        // With the prompt turned off, the same sequence ends the rest without asking and moves
        // straight to block B.
        var s = session.copy(askUpNextAfterRest = false)
        s = s.completeSet(at = at(10)).session.endRest(at(20), skipped = true).session
        val rested = s.completeSet(at = at(30)).session.tick(at(120))
        assertEquals(listOf(RestEnded(false)), rested.events)
        assertEquals(blockB, rested.session.currentBlockId)
        assertNull(rested.session.upNext)
    }

    @Test
    fun aRequestedSwitchPromptsAndMarksThePassedBlockSkipped() {
        // Asking to switch mid-block prompts with SWITCHING; block A, left without any completed
        // set, is then marked Skipped.
        val asked = session.requestSwitch(at(5))
        assertEquals(listOf(UpNextPrompted(UpNextReason.SWITCHING)), asked.events)
        assertEquals(UpNextPrompt(UpNextReason.SWITCHING, blockA), asked.session.upNext)

        val moved = asked.session.switchTo(blockB, at(6)).session
        assertEquals(BlockStatus.Skipped, moved.status(blockA))
        assertEquals(BlockStatus.Current(0, 2), moved.status(blockB))
    }

    @Test
    fun aSupersetAlternatesExercisesAndRestsAfterEachRound() {
        // Merging gives one block whose first exercise rests 0 and whose second keeps 90, so the
        // rest falls only after each round.
        val merged = session.makeSuperset(listOf(blockA, blockB), at(1))
        assertEquals(1, merged.blocks.size)
        assertEquals(listOf(0, 90), merged.blocks[0].exercises.map { it.restSeconds })

        val first = merged.completeSet(at = at(10))
        // Within a round, finishing bench advances to squat with no rest.
        assertEquals(listOf(SetCompleted(setId(0, 0, 0, merged)), SupersetAdvanced("squat")), first.events)
        assertEquals(SessionCursor(0, 1, 0), first.session.cursor)

        val second = first.session.completeSet(at = at(20))
        // Finishing squat closes the round, so the 90-second rest starts at at(20) and ends at
        // at(110), and the cursor returns to bench's second set.
        assertEquals(listOf(SetCompleted(setId(0, 1, 0, merged)), RestStarted(at(110), false)), second.events)
        assertEquals(SessionCursor(0, 0, 1), second.session.cursor)

        // Splitting restores two blocks, each holding its one completed set and a rest of 90 again
        // rather than the superset's 0.
        val split = second.session.splitSuperset(blockA, at(30))
        assertEquals(listOf(1, 1), split.blocks.map { it.completedCount })
        assertEquals(listOf(90, 90), split.blocks.map { it.exercises.single().restSeconds })
    }

    @Test
    fun finishingKeepsOnlyDoneSetsAndLogsTheRunningRest() {
        val resting = session.completeSet(at = at(10)).session
        // Finishing during the rest started at at(10) closes it at the finish time at(50) with
        // nothing added and not skipped, and the untouched sets are dropped.
        val workout = resting.finished(at(50))
        assertEquals(listOf(setId(0, 0, 0)), workout.blocks.flatMap { it.allSets }.map { it.id })
        assertEquals(listOf(RestLog(blockA, at(10), at(50), 90, 0, false)), workout.restLogs)
        assertEquals(at(50), workout.endedAt)
    }
}
