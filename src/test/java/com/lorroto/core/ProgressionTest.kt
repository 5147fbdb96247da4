/*
 * Checks how Progression.suggest turns recent "bench" history into a next-session suggestion,
 * using a fixed 8 to 10 rep range and 2.5 barbell steps. It also checks how
 * WorkoutController.start applies that suggestion when a routine begins. The pure tests build
 * history entries from fixture workouts. The controller tests build StoredData with past workouts
 * and read the first exercise of the first block of the started session.
 */
package com.lorroto.core

import com.lorroto.core.EngineFixtures.T0
import com.lorroto.core.EngineFixtures.at
import com.lorroto.core.EngineFixtures.daysBefore
import com.lorroto.core.EngineFixtures.library
import com.lorroto.core.EngineFixtures.pastWorkout
import com.lorroto.core.EngineFixtures.routine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProgressionTest {
    /**
     * Builds one history entry dated daysAgo days back, taking the sets of the first exercise of a
     * single fixture workout logged at weight with the given reps.
     */
    private fun entry(daysAgo: Long, weight: Double, vararg reps: Int) =
        ProgressionHistoryEntry(daysBefore(daysAgo), pastWorkout("bench", daysBefore(daysAgo), weight, *reps).exercises[0].sets)

    /**
     * The range, load kind and step are fixed, so each test varies only the sessions passed and
     * the stall threshold.
     */
    private fun suggest(vararg history: ProgressionHistoryEntry, stall: Int = 0) =
        Progression.suggest(history.toList(), 8..10, LoadKind.BARBELL, 2.5, stall = stall)

    @Test
    fun theTopOfTheRangeOnEverySetGoesHeavier() {
        // Both sets reached 10, the top of 8..10, so the weight rises by one 2.5 step from 60 to
        // 62.5 and reps restart at 8, the bottom of the range.
        val s = suggest(entry(3, 60.0, 10, 10))!!
        assertEquals(ProgressionSuggestion.Kind.HEAVIER, s.kind)
        assertEquals(62.5, s.weight)
        assertEquals(8, s.reps)
    }

    @Test
    fun repsInsideTheRangeAskForMoreReps() {
        // Reps of 8 and 9 sit inside the range, so no weight change is asked for, only a rep
        // target of 9.
        val s = suggest(entry(3, 60.0, 8, 9))!!
        assertEquals(ProgressionSuggestion.Kind.MORE_REPS, s.kind)
        assertEquals(9, s.reps)
    }

    @Test
    fun twoSessionsBelowTheRangeAtOneWeightDeload() {
        // Both sessions at 100 stay below 8 reps on every set, and the expected 90 is a 10% drop
        // rather than one 2.5 step down.
        val s = suggest(entry(3, 100.0, 6, 5), entry(6, 100.0, 7, 6))!!
        assertEquals(ProgressionSuggestion.Kind.LIGHTER, s.kind)
        assertEquals(90.0, s.weight)
    }

    @Test
    fun withAStallThresholdAnIncreaseWaitsForAPlateau() {
        // With stall = 1, a top-of-range session whose predecessor missed the top gives no
        // suggestion, while two top-of-range sessions at 60 give one with a stalled count of 1.
        assertNull(suggest(entry(3, 60.0, 10, 10), entry(6, 60.0, 9, 9), stall = 1))
        assertEquals(1, suggest(entry(3, 60.0, 10, 10), entry(6, 60.0, 10, 10), stall = 1)!!.stalled)
    }

    @Test
    fun startingARoutinePrefillsTheSuggestionFromPastWorkouts() {
        val routine = routine("bench" to 60.0, reps = 8)
        val data = StoredData(
            routines = listOf(routine),
            workouts = listOf(pastWorkout("bench", daysBefore(3), 60.0, 10, 10)),
            settings = AppSettings(progression = ProgressionSettings(stallSessions = 0)),
        )
        // The past session at 60 for 10,10 gives HEAVIER, and both started sets are prefilled with
        // 62.5 for 8 instead of the routine's own numbers.
        val exercise = WorkoutController.start(data, routine, library, T0).blocks[0].exercises[0]
        assertEquals(ProgressionSuggestion.Kind.HEAVIER, exercise.suggestion?.kind)
        assertEquals(listOf(62.5, 62.5), exercise.sets.map { it.actual.weight })
        assertEquals(listOf(8, 8), exercise.sets.map { it.actual.reps })
    }

    @Test
    fun aSessionWithNoCompletedSetsDoesNotCountTowardTheStall() {
        val routine = routine("bench" to 60.0, reps = 8)
        // Four plateau sessions at 60 for 10,10 plus a newer session with no reps; the expected
        // stalled count of 3 shows that the empty session adds nothing.
        val plateau = listOf(3L, 6, 9, 12).map { pastWorkout("bench", daysBefore(it), 60.0, 10, 10) }
        val data = StoredData(routines = listOf(routine), workouts = plateau + pastWorkout("bench", daysBefore(1), 60.0))
        val exercise = WorkoutController.start(data, routine, library, T0).blocks[0].exercises[0]
        assertEquals(3, exercise.suggestion?.stalled)
    }

    @Test
    fun afterABreakTheSessionEasesInAndCanBeUndone() {
        val routine = routine("bench" to 100.0, sets = 3)
        // The only past workout is 45 days old, so starting the routine is expected to ease in
        // rather than progress.
        val data = StoredData(routines = listOf(routine), workouts = listOf(pastWorkout("bench", daysBefore(45), 100.0, 5, 5, 5)))
        val session = WorkoutController.start(data, routine, library, T0)
        val exercise = session.blocks[0].exercises[0]
        assertEquals(ProgressionSuggestion.Kind.EASE_IN, exercise.suggestion?.kind)
        // The started session holds two sets at 80, which is 0.8 of the last 100, where the
        // routine plans three.
        assertEquals(listOf(80.0, 80.0), exercise.sets.map { it.actual.weight })
        assertEquals(EaseInPlan(45, listOf(Muscle.CHEST), 0.8, true, 4, emptyList(), true), session.easeIn)

        // The session is placed in data.active before undoing; undoing rebuilds all three sets at
        // 100 and clears easeIn.
        val undone = WorkoutController.undoEaseIn(data.copy(active = session), library, at(5))!!
        assertEquals(listOf(100.0, 100.0, 100.0), undone.blocks[0].exercises[0].sets.map { it.actual.weight })
        assertNull(undone.easeIn)
    }
}
