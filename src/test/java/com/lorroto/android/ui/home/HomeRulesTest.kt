/*
 * Tests the routine editor's block rules, the muscle filter's toggling and ranking, and the
 * free-tier routine limit by calling the editor and model functions directly instead of through
 * the UI. A routine draft is held in a MutableState<Routine?>, the holder that draftRoutine reads
 * and that editDraft, BlockActionHandler and RemoveSupersetItem rewrite. Each assertion reads the
 * draft back as lists of exercise ids per block.
 */
package com.lorroto.android.ui.home

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.ProFeature
import com.lorroto.core.Equipment
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.Muscle
import com.lorroto.core.PlannedSet
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineEditing
import com.lorroto.core.RoutineExercise
import com.lorroto.core.StoredData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ReleaseStub

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /**
     * Each id becomes one exercise with a single normal planned set of 60.0 by 8; rest is 90
     * unless given.
     */
    private fun block(vararg ids: String, rest: Int = 90) =
        RoutineBlock.create(ids.map { RoutineExercise(exerciseId = it, sets = listOf(PlannedSet.normal(60.0, 8))) }, rest)

    private fun routine(vararg blocks: RoutineBlock) = Routine(name = "Push", blocks = blocks.toList())

    private fun exerciseIds(routine: Routine?) = routine!!.blocks.map { b -> b.exercises.map { it.exerciseId } }

    @Test
    fun blocksMoveOnePlaceAndNotPastEitherEnd() {
        val draft = mutableStateOf<Routine?>(routine(block("a"), block("b"), block("c")))
        // A fresh handler per call, built on the block now at index, since every move changes
        // which block sits there; the two null holders are the replace and superset targets, which
        // moves leave alone.
        val handler = { index: Int -> BlockActionHandler(draftRoutine(draft).blocks[index], mutableStateOf(null), mutableStateOf(null), index, draft) }
        // [a,b,c] with index 1 moved up gives [b,a,c]; index 1, now a, moved down gives [b,c,a].
        handler(1)(BlockAction.UP)
        assertEquals(listOf(listOf("b"), listOf("a"), listOf("c")), exerciseIds(draft.value))
        handler(1)(BlockAction.DOWN)
        assertEquals(listOf(listOf("b"), listOf("c"), listOf("a")), exerciseIds(draft.value))
        // The ends offer no move past them, and a stray move leaves the routine as it is.
        val blocks = draftRoutine(draft).blocks
        // actions(block, index, count) leaves UP out for the first block and DOWN out for the
        // last.
        assertFalse(BlockAction.UP in actions(blocks[0], 0, 3))
        assertFalse(BlockAction.DOWN in actions(blocks[2], 2, 3))
        // MoveBlockDown on the last index, applied directly, leaves the order unchanged.
        editDraft(draft, MoveBlockDown(2))
        assertEquals(listOf(listOf("b"), listOf("c"), listOf("a")), exerciseIds(draft.value))
    }

    @Test
    fun supersetsAreMadeFromTwoBlocksAndSplitOrShrinkBack() {
        val draft = mutableStateOf<Routine?>(routine(block("a"), block("b"), block("c", rest = 120)))
        val supersetFor = mutableStateOf<String?>(null)
        val replacing = mutableStateOf<ReplaceTarget?>(null)
        val first = draftRoutine(draft).blocks[0]
        // SUPERSET records the first block's id in supersetFor, which the superset sheet reads.
        BlockActionHandler(first, replacing, supersetFor, 0, draft)(BlockAction.SUPERSET)
        assertEquals(first.id, supersetFor.value)
        // The superset sheet joins the chosen block into this one, where the first of them stood.
        editDraft(draft) { RoutineEditing.merging(it, listOf(first.id, draftRoutine(draft).blocks[2].id)) }
        val superset = draftRoutine(draft).blocks[0]
        assertEquals(listOf(listOf("a", "c"), listOf("b")), exerciseIds(draft.value))
        // The merged block keeps the first block's id.
        assertEquals(first.id, superset.id)
        // A superset is split or thinned out, not replaced whole.
        assertTrue(BlockAction.SPLIT in actions(superset, 0, 2))
        assertFalse(BlockAction.REPLACE in actions(superset, 0, 2))

        // Splitting puts each member back as its own block in the superset's place, ahead of b,
        // and the first keeps the superset's id.
        editDraft(draft, SplitBlock(0))
        assertEquals(listOf(listOf("a"), listOf("c"), listOf("b")), exerciseIds(draft.value))
        assertEquals(first.id, draftRoutine(draft).blocks[0].id)

        // Merging all three gives one block [a,c,b]; all keeps that snapshot, so its items [1] and
        // [2] are c and b.
        editDraft(draft) { RoutineEditing.merging(it, draftRoutine(draft).blocks.map { b -> b.id }) }
        val all = draftRoutine(draft).blocks.single()
        RemoveSupersetItem(all, draft)(all.exercises[1])
        // The second removal reads the current single block, which already lacks c.
        RemoveSupersetItem(draftRoutine(draft).blocks.single(), draft)(all.exercises[2])
        // Left with one exercise, the block is a plain block again with a rest of its own.
        val left = draftRoutine(draft).blocks.single()
        assertEquals(listOf("a"), left.exercises.map { it.exerciseId })
        assertFalse(left.isSuperset)
        assertTrue(left.rest(0) > 0)
    }

    @Test
    fun theMuscleFilterTogglesAndRanksPrimaryHitsFirst() {
        // Does nothing; only the resulting set is checked.
        val haptics = object : HapticFeedback {
            override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {}
        }
        var muscles = emptySet<Muscle>()
        // TRICEPS on, CHEST on, CHEST off again; the lambda writes each new set back into muscles,
        // which the next call passes in.
        toggle(haptics, { muscles = it }, muscles, Muscle.TRICEPS)
        toggle(haptics, { muscles = it }, muscles, Muscle.CHEST)
        toggle(haptics, { muscles = it }, muscles, Muscle.CHEST)
        assertEquals(setOf(Muscle.TRICEPS), muscles)

        val library = ExerciseLibrary(
            listOf(
                Exercise("bench", "Bench Press", primaryMuscles = listOf(Muscle.CHEST), secondaryMuscles = listOf(Muscle.TRICEPS), equipment = Equipment.BARBELL),
                Exercise("close", "Close-Grip Bench Press", primaryMuscles = listOf(Muscle.TRICEPS), secondaryMuscles = listOf(Muscle.CHEST), equipment = Equipment.BARBELL),
                Exercise("pushdown", "Triceps Pushdown", primaryMuscles = listOf(Muscle.TRICEPS), equipment = Equipment.CABLE),
                Exercise("curl", "Biceps Curl", primaryMuscles = listOf(Muscle.BICEPS), equipment = Equipment.DUMBBELL),
            ),
        )
        // Exercises that only work the muscle secondarily come after those that target it.
        assertEquals(listOf("close", "pushdown", "bench"), library.search("", muscles = muscles).map { it.id })
        // The query narrows the filtered list; a better name match does not lift a secondary hit.
        assertEquals(listOf("close", "bench"), library.search("bench", muscles = muscles).map { it.id })
        // Without a muscle argument, "curl" finds the curl alone.
        assertEquals(listOf("curl"), library.search("curl").map { it.id })
    }

    @Test
    fun aNewRoutineBeyondTheFreeLimitRaisesTheProPrompt() {
        // Points the model's release lookup at ReleaseStub before AppModel is built.
        AppUpdateTestHooks.releaseUrl = ReleaseStub.install()
        val model = AppModel(ApplicationProvider.getApplicationContext<Application>())
        var opened = 0
        // One stored routine: below the limit, so the open callback runs once and no prompt is
        // set.
        startNewRoutine(model, StoredData(routines = listOf(routine(block("a"))))) { opened++ }
        assertEquals(1, opened)
        assertNull(model.proPrompt.value)

        // Two stored routines: the callback is not called again, and proPrompt becomes ROUTINES.
        startNewRoutine(model, StoredData(routines = listOf(routine(block("a")), routine(block("b"))))) { opened++ }
        assertEquals(1, opened)
        assertEquals(ProFeature.ROUTINES, model.proPrompt.value)
    }
}
