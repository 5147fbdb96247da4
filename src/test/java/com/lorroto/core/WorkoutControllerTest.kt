/*
 * Exercises WorkoutController, which starts a session from StoredData, turns taps into session
 * changes and finishes the workout back into StoredData. A fixture routine with "bench" at 60 in
 * block 0 and "squat" at 100 in block 1 is started once, with a saved bench note and up-next
 * prompts turned off. Each test feeds that session through intents, timer and switch calls, set
 * updates and finish. Several tests check that a call carrying an outdated reference returns the
 * very same session object with no events.
 */
package com.lorroto.core

import com.lorroto.core.EngineFixtures.T0
import com.lorroto.core.EngineFixtures.at
import com.lorroto.core.EngineFixtures.library
import com.lorroto.core.EngineFixtures.routine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutControllerTest {
    private val routine = routine("bench" to 60.0, "squat" to 100.0)
    private val data = StoredData(
        routines = listOf(routine),
        exerciseNotes = mapOf("bench" to "Pause on the chest"),
        settings = AppSettings(askUpNextAfterRest = false),
    )
    /**
     * Started once per test instance; tests derive new sessions from it rather than altering it.
     */
    private val session = WorkoutController.start(data, routine, library, T0)

    /**
     * Simulates one press of the main button by asking for the current intent and passing it
     * straight back, so the intent is never stale here; the !! fails the test when no intent is
     * offered.
     */
    private fun primary(s: WorkoutSession, now: java.time.Instant) =
        WorkoutController.primaryAction(s, WorkoutController.primaryIntent(s)!!, library, now)

    @Test
    fun startCarriesSavedNotesAndTheUpNextSetting() {
        assertEquals(routine.id, session.routineId)
        assertEquals("Pause on the chest", session.blocks[0].exercises[0].note)
        assertNull(session.blocks[1].exercises[0].note)
        assertEquals(false, session.askUpNextAfterRest)
    }

    @Test
    fun aStaleTapChangesNothing() {
        // The intent is captured before the first press, so replaying it after the session has
        // moved on must be a no-op rather than completing a second set.
        val intent = WorkoutController.primaryIntent(session)!!
        val done = WorkoutController.primaryAction(session, intent, library, at(10)).session
        val again = WorkoutController.primaryAction(done, intent, library, at(11))
        assertSame(done, again.session)
        assertTrue(again.events.isEmpty())
    }

    @Test
    fun aTimedExerciseRunsTheHoldThenCompletesItWithTheHeldTime() {
        val plank = Routine(name = "Core", blocks = listOf(RoutineBlock.create(listOf(
            RoutineExercise(exerciseId = "plank", sets = listOf(PlannedSet.timed(30.0))),
        ))))
        val s = WorkoutController.start(StoredData(), plank, library, T0)
        // The first press on a timed set starts a hold, and its expected end at(30) is the press
        // time at(0) plus the planned 30.
        val holding = primary(s, at(0))
        assertEquals(listOf(WorkoutEvent.TimedSetStarted(at(30))), holding.events)
        // A second press at at(20), before the planned end, completes the set with the 20 actually
        // held rather than 30.
        val done = primary(holding.session, at(20)).session
        val set = done.blocks[0].exercises[0].sets[0]
        assertTrue(set.isCompleted)
        assertEquals(20.0, set.actual.duration)
    }

    @Test
    fun aHoldWhoseSetIsRemovedEndsWithoutCompletingAnotherSet() {
        val plank = Routine(name = "Core", blocks = listOf(RoutineBlock.create(listOf(
            RoutineExercise(exerciseId = "plank", sets = listOf(PlannedSet.timed(30.0), PlannedSet.timed(30.0))),
        ))))
        val holding = primary(WorkoutController.start(StoredData(), plank, library, T0), at(0)).session
        val held = holding.blocks[0].exercises[0].sets[0].id
        // The held set is removed mid-hold, so completing its id yields no events, and the tick
        // past the planned end at(31) returns to Lifting without completing the other set.
        val removed = holding.removeSet(held, at(5))
        assertTrue(removed.completeSet(held, at(6)).events.isEmpty())
        val ended = removed.tick(at(31)).session
        assertEquals(WorkoutPhase.Lifting, ended.phase)
        assertTrue(ended.blocks[0].exercises[0].sets.none { it.isCompleted })
    }

    @Test
    fun timerButtonsOfAnEarlierRestAreIgnored() {
        val resting = session.completeSet(at = at(10)).session
        // The rest began at at(10); skip and adjust calls that name at(0) as their rest return the
        // same instance, while naming at(10) does end the rest.
        assertSame(resting, WorkoutController.skipRest(resting, at(0), at(20)).session)
        assertSame(resting, WorkoutController.adjustTimer(resting, 30.0, at(0), at(20)).session)
        assertEquals(WorkoutPhase.Lifting, WorkoutController.skipRest(resting, at(10), at(20)).session.phase)
    }

    @Test
    fun aSwitchFromABlockNoLongerInFrontIsRefused() {
        val blockB = session.blocks[1].id
        // The third argument names the block the user saw in front; naming blockB while block A is
        // in front is refused, and naming block A's id lets the switch go through.
        assertSame(session, WorkoutController.switchTo(session, blockB, blockB, at(5)).session)
        assertEquals(blockB, WorkoutController.switchTo(session, blockB, session.blocks[0].id, at(5)).session.currentBlockId)
    }

    @Test
    fun anEditCanCarryOnToTheRemainingSets() {
        val id = session.blocks[0].exercises[0].sets[0].id
        // With applyToRemaining, the 65 entered on the first set is copied to the second, the only
        // other set.
        val s = WorkoutController.update(session, id, weight = 65.0, applyToRemaining = true, now = at(5))
        assertEquals(listOf(65.0, 65.0), s.blocks[0].exercises[0].sets.map { it.actual.weight })
    }

    @Test
    fun finishSavesTheWorkoutAndTheAcceptedRoutineChanges() {
        var s = session.completeSet(at = at(10)).session
        val id = s.blocks[0].exercises[0].sets[1].id
        // Here applyToRemaining is false, so only the second set becomes 65 and the first keeps
        // 60; these two values later become the routine's new targets.
        s = WorkoutController.update(s, id, weight = 65.0, applyToRemaining = false, now = at(20))
        s = s.completeSet(at = at(30)).session
        // The added curl lands as block 1 of the session, ahead of squat.
        s = WorkoutController.addExercises(data, s, listOf("curl"), at(40))
        s = s.completeSet(at = at(50)).session
        val curl = s.blocks[1].exercises[0]
        assertEquals("curl", curl.exerciseId)

        val active = data.copy(active = s)
        // Compared with its routine, the session has changed values (the 65) and one structural
        // item, the added curl.
        val changes = WorkoutController.routineChanges(active)!!
        assertTrue(changes.values)
        assertEquals(listOf(RoutineChanges.Item(curl.id, RoutineChanges.Kind.Added("curl"))), changes.items)

        // Only item ids listed in accepted are written back, and saveValues carries the lifted 60
        // and 65 into the bench targets.
        val finished = WorkoutController.finish(active, saveValues = true, accepted = setOf(curl.id), now = at(60))!!
        assertNull(finished.data.active)
        assertEquals(listOf(finished.workout), finished.data.workouts)
        // Squat was never started, so it is absent from the saved workout while the routine still
        // keeps it.
        assertEquals(listOf("bench", "curl"), finished.workout!!.exercises.map { it.exerciseId })
        val updated = finished.data.routines.single()
        assertEquals(listOf("bench", "curl", "squat"), updated.exerciseIds)
        assertEquals(listOf(60.0, 65.0), updated.blocks[0].exercises[0].sets.map { it.target.weight })
        // The accepted addition is stamped with the finish time at(60), not at(40) when it was
        // added.
        assertEquals(at(60), updated.blocks[1].exercises[0].addedAt)
    }
}
