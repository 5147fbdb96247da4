/*
 * Drives the app model's workout actions directly, with no screen, and checks the effects the core
 * engine leaves to the app side: opening a workout, the rest-end and set-done signals, carrying
 * edited values to later sets, the Up next prompt, superset toasts, notes, the up-next setting and
 * the ongoing card. Each test builds a model through WorkoutKit and calls actions. It then polls
 * with await until the update shows in model.active or model.data before asserting. The
 * notification card lives outside any one model, so reset clears it after every test.
 */
package com.lorroto.android.ui.workout

import android.Manifest
import android.app.NotificationManager
import com.lorroto.android.R
import com.lorroto.android.ui.workout.WorkoutKit.FLY
import com.lorroto.android.ui.workout.WorkoutKit.active
import com.lorroto.android.ui.workout.WorkoutKit.app
import com.lorroto.android.ui.workout.WorkoutKit.await
import com.lorroto.core.AppSettings
import com.lorroto.core.SetTarget
import com.lorroto.core.StoredData
import com.lorroto.core.UpNextPrompt
import com.lorroto.core.UpNextReason
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutPhase
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app-side rules of the workout actions: what the core engine tests leave to ui/workout. */
@RunWith(RobolectricTestRunner::class)
class WorkoutActionsTest {
    /**
     * Without this, a card posted by one test could still be there when the next test checks for
     * one.
     */
    @After
    fun reset() = WorkoutNotifications.clear(app)

    @Test
    fun startingOpensAWorkoutOnlyWhenNoneIsOpen() {
        // The counter shows when each start request has been handled; await polls on it because
        // the model applies actions asynchronously.
        val model = WorkoutKit.model(StoredData())
        var started = 0
        model.startEmptyWorkout { started++ }
        await { started == 1 }
        val empty = model.active
        assertTrue(empty.blocks.isEmpty())

        // A second start while the empty workout is open still runs its callback, so started
        // reaches 2, but the open workout must stay equal to empty.
        model.startWorkout(WorkoutKit.routine(FLY)) { started++ }
        await { started == 2 }
        assertEquals(empty, model.active)
    }

    @Test
    fun onlyARestThatRunsOutSignalsTheVibration() {
        // The rest began 200 seconds ago, so the first tick finds it run out, moves to Lifting and
        // raises restEnded to 1.
        val model = WorkoutKit.model(WorkoutKit.resting(Instant.now().minusSeconds(200)))
        val ui = model.workoutUi
        model.tickWorkout()
        await { model.active.phase == WorkoutPhase.Lifting }
        assertEquals(1, ui.restEnded.value)

        // Completing a set starts a new rest and raises setCompleted to 1. Skipping that rest
        // returns to Lifting, but restEnded must stay at 1, because a skipped rest does not
        // signal.
        model.primaryAction(WorkoutController.primaryIntent(model.active))
        await { model.active.phase is WorkoutPhase.Resting }
        assertEquals(1, ui.setCompleted.value)
        model.skipRest(WorkoutController.timerStart(model.active)!!)
        await { model.active.phase == WorkoutPhase.Lifting }
        assertEquals(1, ui.restEnded.value)
    }

    @Test
    fun editedValuesCarryOnToTheRemainingSetsOnlyWithTheSetting() {
        // Runs the same edit with the setting on and off. With it on, the 70 kg typed into the
        // first set reaches both later sets. With it off, they keep the 60 kg the test data starts
        // with.
        for (apply in listOf(true, false)) {
            val model = WorkoutKit.model(WorkoutKit.data(settings = AppSettings(applyToRemainingSets = apply)))
            val sets = model.active.blocks[0].exercises[0].sets
            model.updateActual(sets[0].id, SetTarget(weight = 70.0, reps = 5))
            await { model.active.blocks[0].exercises[0].sets[0].actual.weight == 70.0 }
            val later = model.active.blocks[0].exercises[0].sets.drop(1).map { it.actual.weight }
            assertEquals(if (apply) listOf(70.0, 70.0) else listOf(60.0, 60.0), later)
        }
    }

    @Test
    fun removingTheCurrentBlockAsksWhatComesNext() {
        val model = WorkoutKit.model(WorkoutKit.data())
        // Removing the block being worked on leaves one block and clears currentBlockId. It sets
        // an upNext prompt that names the removed block with BLOCK_COMPLETED as the reason.
        val current = model.active.currentBlockId!!
        removeBlock(model, current)
        await { model.active.blocks.size == 1 }
        assertNull(model.active.currentBlockId)
        assertEquals(UpNextPrompt(UpNextReason.BLOCK_COMPLETED, current), model.active.upNext)
    }

    @Test
    fun supersetMovesAreAnnounced() {
        val model = WorkoutKit.model(WorkoutKit.data())
        // Merging both blocks gives one superset block; completing a set then moves on to FLY,
        // which the model announces in a toast.
        model.makeSuperset(model.active.blocks.map { it.id })
        await { model.active.blocks.size == 1 }
        model.primaryAction(WorkoutController.primaryIntent(model.active))
        await { model.workoutUi.toast.value != null }
        assertEquals(app.getString(R.string.superset_to_x, model.name(FLY)), model.workoutUi.toast.value)

        // Taking the fly out of the superset splits the block back into two, and the toast changes
        // to say the fly moved to later.
        val fly = model.active.blocks[0].exercises[1]
        model.removeFromSuperset(fly.id)
        await { model.active.blocks.size == 2 }
        assertEquals(app.getString(R.string.x_moved_to_later, model.name(FLY)), model.workoutUi.toast.value)
    }

    @Test
    fun aNoteIsTrimmedAndKeptForLaterWorkouts() {
        val model = WorkoutKit.model(WorkoutKit.data())
        // The note comes in with spaces around it. It must be stored trimmed in exerciseNotes
        // under the exercise id and shown on the running exercise.
        model.setExerciseNote("  Elbows in  ", WorkoutKit.BENCH)
        await { model.data.value!!.exerciseNotes[WorkoutKit.BENCH] == "Elbows in" }
        assertEquals("Elbows in", model.active.blocks[0].exercises[0].note)
    }

    @Test
    fun aRunningWorkoutFollowsTheUpNextSetting() {
        val model = WorkoutKit.model(WorkoutKit.data())
        // The setting is written to the stored data and awaited first; only then is syncAskUpNext
        // called, and the test waits for the running workout's own copy to follow.
        model.update { it.copy(settings = it.settings.copy(askUpNextAfterRest = false)) }
        await { model.data.value!!.settings.askUpNextAfterRest == false }
        model.syncAskUpNext()
        await { model.active.askUpNextAfterRest == false }
    }

    @Test
    fun finishingSavesDiscardingDropsAndBothTakeTheCardDown() {
        // Posting the card needs this permission; the shadow NotificationManager lets the test
        // read what is posted under ONGOING_ID.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val model = WorkoutKit.model(WorkoutKit.data())
        model.primaryAction(WorkoutController.primaryIntent(model.active))
        await { model.active.phase is WorkoutPhase.Resting }
        WorkoutNotifications.sync(app, model.data.value!!, model.library.lookup, model::name)
        assertNotNull(notifications.getNotification(WorkoutNotifications.ONGOING_ID))

        var saved: String? = null
        // Even with saveValues false, finishing stores the workout in history and passes its id to
        // the callback. The id must match the single saved workout, active becomes null and the
        // card goes.
        model.finishWorkout(saveValues = false, accepted = emptySet(), share = false) { saved = it }
        await { saved != null }
        assertNull(model.data.value!!.active)
        assertEquals(saved, model.data.value!!.workouts.single().id)
        assertNull(notifications.getNotification(WorkoutNotifications.ONGOING_ID))

        var started = false
        // A second, empty workout is started and synced, so the card shows again before the
        // discard is tested.
        model.startEmptyWorkout { started = true }
        await { started }
        WorkoutNotifications.sync(app, model.data.value!!, model.library.lookup, model::name)
        assertNotNull(notifications.getNotification(WorkoutNotifications.ONGOING_ID))
        model.discardWorkout()
        await { model.data.value!!.active == null }
        // The card's removal after a discard is polled for rather than asserted at once; history
        // must still hold only the finished workout.
        await { notifications.getNotification(WorkoutNotifications.ONGOING_ID) == null }
        assertEquals(1, model.data.value!!.workouts.size)
    }
}
