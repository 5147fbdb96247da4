/*
 * Tests HistoryEditing on a one-hour draft. The draft has a bench block with one set done at half
 * time and one unfinished set, an empty row block and one rest log. Finishing rescales set times
 * into a new start and duration, while set edits address blocks, exercises and sets by index.
 * Copying shifts the whole workout to a new start.
 */
package com.lorroto.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class HistoryEditingTest {
    private val start = Instant.parse("2024-03-01T10:00:00Z")

    /**
     * The weight given here goes into the actual values only; the target always stays at 50 × 8.
     */
    private fun set(weight: Double, at: Instant?) =
        SessionSet(type = SetType.NORMAL, target = SetTarget(weight = 50.0, reps = 8), actual = SetTarget(weight = weight, reps = 8), completedAt = at)

    private val draft = CompletedWorkout(
        name = " ",
        startedAt = start,
        endedAt = start.plusSeconds(3_600),
        blocks = listOf(
            SessionBlock.create(
                listOf(SessionExercise(exerciseId = "bench", sets = listOf(set(60.0, start.plusSeconds(1_800)), set(62.5, null)))),
                restSeconds = 90,
            ),
            SessionBlock.create(listOf(SessionExercise(exerciseId = "row", sets = emptyList())), restSeconds = 90),
        ),
        restLogs = listOf(RestLog("B", start.plusSeconds(1_800), start.plusSeconds(1_890), 90, 90, false)),
    )

    @Test
    fun finishStretchesTimesToTheChosenStartAndDuration() {
        val newStart = Instant.parse("2024-02-28T07:00:00Z")
        // Worked: the span shrinks from 60 to 30 minutes, so the set done at 1 800 s lands at 900
        // s and the unfinished set at the new end, 1 800 s.
        val done = HistoryEditing.finish(draft, start, newStart, durationMinutes = 30)
        assertEquals(HistoryEditing.DEFAULT_NAME, done.name)
        assertEquals(newStart.plusSeconds(1_800), done.endedAt)
        // The empty block is dropped; set times keep their place in the span, an unfinished set lands at the end.
        val sets = done.blocks.single().exercises.single().sets
        assertEquals(listOf(newStart.plusSeconds(900), newStart.plusSeconds(1_800)), sets.map { it.completedAt })
        // The targets now hold the logged weights rather than the planned 50.
        assertEquals(listOf(60.0, 62.5), sets.map { it.target.weight })
        // Rest logs move by the change in start only.
        assertEquals(newStart.plusSeconds(1_890), done.restLogs.single().endedAt)
    }

    @Test
    fun setsAreAddedChangedAndRemoved() {
        // The added set repeats the last set's actual values and is completed at the workout's
        // end.
        val added = HistoryEditing.addSet(draft, 0, 0)
        val sets = added.blocks[0].exercises[0].sets
        assertEquals(listOf(60.0, 62.5, 62.5), sets.map { it.actual.weight })
        assertEquals(draft.endedAt, sets.last().completedAt)

        val changed = HistoryEditing.updateSet(added, 0, 0, 2) { it.copy(actual = it.actual.copy(reps = 5)) }
        assertEquals(listOf(8, 8, 5), changed.blocks[0].exercises[0].sets.map { it.actual.reps })
        // Removing index 0 leaves the two 62.5 sets.
        val removed = HistoryEditing.removeSet(changed, 0, 0, 0)
        assertEquals(listOf(62.5, 62.5), removed.blocks[0].exercises[0].sets.map { it.actual.weight })
        // An out-of-range block index returns the very same workout instance.
        assertSame(draft, HistoryEditing.addSet(draft, 5, 0))

        // The exercises list spans all blocks, so only bench is left once the row exercise is
        // removed.
        val dropped = HistoryEditing.removeExercise(draft, 1, 0)
        assertEquals(listOf("bench"), dropped.exercises.map { it.exerciseId })
    }

    @Test
    fun copyShiftsTheWholeWorkout() {
        val again = Instant.parse("2024-03-08T12:30:00Z")
        // The unfinished set gets the copy's end, 3 600 s after the new start, while the done set
        // keeps its 1 800 s offset.
        val copy = HistoryEditing.copy(draft.copy(name = "Push"), again)
        assertEquals(again.plusSeconds(3_600), copy.endedAt)
        assertEquals(
            listOf(again.plusSeconds(1_800), again.plusSeconds(3_600)),
            copy.exercises.first().sets.map { it.completedAt },
        )
        assertEquals(WorkoutSource.LORROTO, copy.source)
        // A workout of zero length still counts as one minute.
        assertEquals(1, HistoryEditing.durationMinutes(draft.copy(endedAt = start)))
    }
}
