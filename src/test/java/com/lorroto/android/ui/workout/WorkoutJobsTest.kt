/*
 * Runs the workout features end to end through MainActivity's Compose screens under Robolectric.
 * Each test launches with prepared data through AppJobTest, taps nodes found by test tag, text or
 * content description, then polls the AppModel with until or the UI with await before asserting.
 * Small helpers scroll lazy lists to a tagged node, wait for nodes to vanish, build the spoken
 * labels of set rows and pick exercises. The last test drives the ongoing card's buttons and the
 * rest alarm. For that reason, the static state in WorkoutActionReceiver and WorkoutNotifications
 * is reset after every test.
 */
package com.lorroto.android.ui.workout

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppModel
import com.lorroto.android.LorrotoStore
import com.lorroto.android.MainActivity
import com.lorroto.android.R
import com.lorroto.android.StartApp
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.android.ui.workout.WorkoutKit.BENCH
import com.lorroto.android.ui.workout.WorkoutKit.FLY
import com.lorroto.android.ui.workout.WorkoutKit.active
import com.lorroto.core.AppSettings
import com.lorroto.core.EngineFixtures
import com.lorroto.core.Exercise
import com.lorroto.core.Muscle
import com.lorroto.core.PlannedSet
import com.lorroto.core.ProgressionMode
import com.lorroto.core.ProgressionSettings
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.WorkoutPhase
import java.time.Duration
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

/** The workout jobs, run from MainActivity through the screens. */
@RunWith(RobolectricTestRunner::class)
class WorkoutJobsTest : AppJobTest() {
    /**
     * Every test's data carries these settings, directly or through copy, so each launch starts
     * with onboarding marked completed.
     */
    private val started = AppSettings(onboardingCompleted = true)
    /**
     * The display name the picker tag is built from, as in pickExercise-Cable Fly; the tests
     * expect picking it to add the exercise id rdb_cable-fly.
     */
    private val cableFly = "Cable Fly"

    @After
    fun clearCard() {
        // The receiver's live model and the visibility flag are static. Left set, they and the
        // posted card would carry over into the next test.
        WorkoutActionReceiver.liveModel = null
        WorkoutNotifications.appVisible = false
        WorkoutNotifications.clear(app)
    }

    private fun openWorkout() {
        // Opens the full workout from the mini bar and waits for its list, so later lookups find
        // its nodes.
        compose.onNodeWithTag("miniWorkoutBar").performClick()
        await(hasTestTag("workoutList"))
    }

    /** Scrolls the lazy list tagged [list] to the node tagged [tag] and taps it. */
    private fun tapIn(list: String, tag: String) {
        // A lazy list composes only the items near the viewport, so the list must scroll to the
        // tagged node before that node can be found and clicked.
        compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    private fun gone(node: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads model.active on each call, so it always returns the current sets of the first exercise
     * in the block.
     */
    private fun AppModel.sets(block: Int = 0) = active.blocks[block].exercises[0].sets

    /** The label the set rows speak for set [index] of the first exercise of block [block]. */
    private fun AppModel.label(index: Int, block: Int = 0): String {
        val e = active.blocks[block].exercises[0]
        // The same name and set title appear inside the weight, reps and complete descriptions, so
        // the tests find each field of a set row by this label.
        return "${name(e.exerciseId)} ${WorkoutFormat.setTitle(e.sets[index], e)}"
    }

    private fun pick(name: String) {
        compose.onNodeWithTag("pickerList").performScrollToNode(hasTestTag("pickExercise-$name"))
        // onFirst takes the first node with the tag, so more than one match does not fail the
        // lookup.
        compose.onAllNodesWithTag("pickExercise-$name").onFirst().performClick()
    }

    /** The text [text] inside the node tagged [tag] (a sheet, the mini bar), which merges its children. */
    private fun within(tag: String, text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag(tag)), useUnmergedTree = true)

    @Test
    fun startAWorkoutFromARoutineAndAnEmptyOne() {
        val routine = WorkoutKit.routine(BENCH, FLY)
        launch(StoredData(routines = listOf(routine), settings = started)) { model ->
            tapIn("homeList", "startRoutine-Push")
            await(hasTestTag("workoutList"))
            // Starting the Push routine from home must tie the workout to the routine's id and
            // show BENCH in the current block.
            assertEquals(routine.id, model.active.routineId)
            compose.onNode(hasText(model.name(BENCH)) and hasAnyAncestor(hasTestTag("currentBlock"))).assertExists()

            compose.onNodeWithTag("minimiseWorkout").performClick()
            gone(hasTestTag("workoutList"))
            // The mini bar must show the same title and text that WorkoutController.ongoing builds
            // from the active workout and settings.
            val ongoing = WorkoutController.ongoing(model.active, model.current.settings, model::exercise, model::name)
            within("miniWorkoutBar", ongoing.title).assertExists()
            within("miniWorkoutBar", ongoing.text).assertExists()
            // While one runs, no other workout can be started.
            compose.onNodeWithTag("startRoutine-Push").assertIsNotEnabled()
            compose.onNodeWithTag("homeList").performScrollToNode(hasTestTag("startEmptyWorkout"))
            compose.onNodeWithTag("startEmptyWorkout").assertIsNotEnabled()
        }
        launch(StoredData(settings = started)) { model ->
            tapIn("homeList", "startEmptyWorkout")
            await(hasTestTag("workoutList"))
            assertTrue(model.active.blocks.isEmpty())
            compose.onNodeWithText(app.getString(R.string.plan_hint)).assertExists()
            compose.onNodeWithTag("minimiseWorkout").performClick()
            gone(hasTestTag("workoutList"))
            compose.onNodeWithTag("miniWorkoutBar").assertExists()
        }
    }

    @Test
    fun logSetsCompleteEditAddAndRemove() = launch(WorkoutKit.data(settings = started)) { model ->
        openWorkout()
        compose.onNodeWithContentDescription(app.getString(R.string.x_weight, model.label(0))).performScrollTo().performTextReplacement("70")
        compose.onNodeWithContentDescription(app.getString(R.string.x_reps, model.label(0))).performTextReplacement("8")
        // The model is polled until both typed values for set 0 are stored: weight 70.0 and reps
        // 8.
        until { model.sets()[0].actual.let { it.weight == 70.0 && it.reps == 8 } }
        // A fractional rep count is refused: the field shows the error and the stored reps stay.
        val repsBefore = model.sets()[1].actual.reps
        val reps = compose.onNodeWithContentDescription(app.getString(R.string.x_reps, model.label(1))).performScrollTo()
        reps.performTextReplacement("8.5")
        // The field marks the error through the Error semantics property. waitForIdle lets any
        // pending update land before the stored reps are compared with those read before typing.
        reps.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        compose.waitForIdle()
        assertEquals(repsBefore, model.sets()[1].actual.reps)

        compose.onNodeWithContentDescription(app.getString(R.string.complete_x, model.label(0))).performScrollTo().performClick()
        until { model.sets()[0].isCompleted }

        // The test data holds three sets, so adding one makes four, with the new set at index 3.
        // Its change-type button is found inside the row tagged set_ plus its id, so delete
        // removes exactly that set.
        compose.onNodeWithTag("addSet").performScrollTo().performClick()
        until { model.sets().size == 4 }
        val added = model.sets()[3].id
        compose.onNode(hasContentDescription(app.getString(R.string.change_set_type)) and hasAnyAncestor(hasTestTag("set_$added")))
            .performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.delete_set)).performClick()
        until { model.sets().size == 3 }
        assertTrue(model.sets().none { it.id == added })
    }

    @Test
    fun restTimerRunsAfterASetAndATimedSetCountsDown() {
        launch(WorkoutKit.data(settings = started)) { model ->
            openWorkout()
            compose.onNodeWithTag("primaryAction").performClick()
            await(hasTestTag("skipRest"))
            val timer = (model.active.phase as WorkoutPhase.Resting).timer
            // Completing the set starts a rest, which the test data sets at 90 seconds from
            // startedAt to endsAt.
            assertEquals(90, Duration.between(timer.startedAt, timer.endsAt).seconds)
            val endsAt = { (model.active.phase as WorkoutPhase.Resting).timer.endsAt }

            // Each tap moves endsAt from the original value: +15 gives plus 15 seconds; the two
            // −15 taps then give +15 −15 −15 = minus 15 overall.
            compose.onNodeWithText("+15s").performClick()
            until { endsAt() == timer.endsAt.plusSeconds(15) }
            compose.onNodeWithText("−15s").performClick()
            compose.onNodeWithText("−15s").performClick()
            until { endsAt() == timer.endsAt.minusSeconds(15) }

            compose.onNodeWithTag("skipRest").performClick()
            await(hasTestTag("primaryAction"))
            assertEquals(WorkoutPhase.Lifting, model.active.phase)
            // Skipping returns to Lifting and leaves exactly one rest log, marked skipped.
            assertTrue(model.active.restLogs.single().skipped)
        }

        // Two timed sets of 3 seconds each with 60 seconds of rest. The routine is started
        // directly through WorkoutController, so the app launches with it already active.
        val plank = Routine(name = "Core", blocks = listOf(RoutineBlock.create(listOf(RoutineExercise(exerciseId = "rdb_plank", sets = List(2) { PlannedSet.timed(3.0) })), 60)))
        val data = StoredData(routines = listOf(plank), settings = started)
        launch(data.copy(active = WorkoutController.start(data, plank, WorkoutKit.library.lookup, Instant.now()))) { model ->
            openWorkout()
            compose.onNodeWithTag("primaryAction").performClick()
            await(hasTestTag("finishTimed"))
            assertTrue(model.active.phase is WorkoutPhase.Timing)
            // The ring counts the hold down, and the set is logged when it runs out.
            val left = { time: String -> hasContentDescription(app.getString(R.string.x_x_left, app.getString(R.string.hold_caps), time)) }
            // Accepting either 0:02 or 0:01 allows for the clock having moved on before the check.
            // After that, the set must be logged with its full 3.0-second duration.
            await(left("0:02") or left("0:01"))
            until { model.sets()[0].isCompleted }
            assertEquals(3.0, model.sets()[0].actual.duration)
        }
    }

    @Test
    fun upNextAndSwitchExercise() = launch(WorkoutKit.data(settings = started)) { model ->
        openWorkout()
        // The test data's two blocks, bench first. switchExercise opens the Up next sheet while
        // the bench is current.
        val (bench, fly) = model.active.blocks.map { it.id }
        compose.onNodeWithTag("switchExercise").performClick()
        await(hasTestTag("upNextSheet"))
        // Changing one's mind: staying keeps the bench.
        compose.onNodeWithText(app.getString(R.string.stay_on_x, model.name(BENCH))).performClick()
        gone(hasTestTag("upNextSheet"))
        assertEquals(bench, model.active.currentBlockId)

        compose.onNodeWithTag("switchExercise").performClick()
        await(hasTestTag("upNextSheet"))
        within("upNextSheet", model.name(FLY)).performClick()
        until { model.active.currentBlockId == fly }
        compose.onNode(hasText(model.name(FLY)) and hasAnyAncestor(hasTestTag("currentSetCard"))).assertExists()

        // Once the fly is done and its rest is over, Up next offers the bench again.
        repeat(3) {
            await(hasTestTag("primaryAction"))
            compose.onNodeWithTag("primaryAction").performClick()
            await(hasTestTag("skipRest"))
            compose.onNodeWithTag("skipRest").performClick()
        }
        await(hasTestTag("upNextSheet"))
        within("upNextSheet", model.name(BENCH)).performClick()
        until { model.active.currentBlockId == bench && model.active.upNext == null }
    }

    @Test
    fun replacingAnAnimatedExerciseWithOneWithASingleImage() {
        // A custom exercise with two images and a copy with a single image, both given as file
        // URIs.
        val press = Exercise("own_press", "Own Press", primaryMuscles = listOf(Muscle.CHEST), equipment = null,
            images = listOf("file:///press0.png", "file:///press1.png"))
        val raise = press.copy(id = "own_raise", name = "Own Raise", images = listOf("file:///raise0.png"))
        launch(StoredData(customExercises = listOf(press, raise), settings = started)) { model ->
            // The current exercise's picture, as the workout shows it, while a replace swaps its exercise.
            var shown by mutableStateOf(press.id)
            // Replaces the activity's content with ExerciseImage alone, fed from a state so the
            // shown id can change in place. The clock is advanced 1300 ms so the animation runs
            // before the switch to the single-image exercise. With no assertions, the test passes
            // when composing that switch completes without an exception.
            val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity
            activity.setContent { ExerciseImage(model, shown, size = 48.dp, animated = true) }
            compose.waitForIdle()
            compose.mainClock.advanceTimeBy(1_300)
            shown = raise.id
            compose.waitForIdle()
        }
    }

    @Test
    fun editThePlanAddReplaceAndSupersets() = launch(WorkoutKit.data(settings = started)) { model ->
        openWorkout()
        tapIn("workoutList", "chooseExercises")
        await(hasTestTag("pickerList"))
        // Nothing ticked yet: nothing to add.
        compose.onNodeWithTag("pickDone").assertIsNotEnabled()
        pick(cableFly)
        compose.onNodeWithTag("pickDone").performClick()
        until { model.active.blocks.size == 3 }
        assertEquals("rdb_cable-fly", model.active.blocks[1].exercises.single().exerciseId)

        // Replace, from the bench's actions menu, swaps block 0's exercise for the dumbbell bench
        // press and keeps one exercise there.
        compose.onNodeWithContentDescription(app.getString(R.string.exercise_actions_for_x, model.name(BENCH))).performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.replace)).performClick()
        await(hasTestTag("pickerList"))
        pick("Dumbbell Bench Press")
        until { model.active.blocks[0].exercises.single().exerciseId == "rdb_db-bench-press" }

        // Here planBlock2 is the block at index 1, the cable fly. Adding the fly to its superset
        // merges the two into one block, cable fly first, leaving two blocks. Splitting that block
        // gives back three plain blocks.
        tapIn("workoutList", "planBlock2")
        compose.onNodeWithText(app.getString(R.string.add_to_superset)).performClick()
        await(hasTestTag("supersetSheet"))
        within("supersetSheet", model.name(FLY)).performClick()
        until { model.active.blocks.size == 2 && model.active.blocks[1].isSuperset }
        assertEquals(listOf("rdb_cable-fly", FLY), model.active.blocks[1].exercises.map { it.exerciseId })

        tapIn("workoutList", "planBlock2")
        compose.onNodeWithText(app.getString(R.string.split_superset)).performClick()
        until { model.active.blocks.size == 3 && model.active.blocks.none { it.isSuperset } }
    }

    @Test
    fun aNoteTypedInTheWorkoutIsSavedAndShown() = launch(WorkoutKit.data(settings = started)) { model ->
        openWorkout()
        compose.onNodeWithContentDescription(app.getString(R.string.exercise_actions_for_x, model.name(BENCH))).performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.exercise_note)).performClick()
        compose.onNodeWithTag("exerciseNote").performTextReplacement("Elbows in")
        compose.onNodeWithText(app.getString(R.string.save)).performClick()
        // The note must reach the model and show in the current block. A fresh LorrotoStore over
        // filesDir must also load it, which proves it was written to disk.
        until { model.current.exerciseNotes[BENCH] == "Elbows in" }
        within("currentBlock", "Elbows in").assertExists()
        assertEquals("Elbows in", LorrotoStore(app.filesDir).load().exerciseNotes[BENCH])
    }

    @Test
    fun easeInAndProgressionSuggestionsAreUsedAndUndone() {
        val now = Instant.now()
        val squat = "rdb_squat"
        val routine = Routine(
            name = "Legs and chest",
            blocks = listOf(squat to 100.0, BENCH to 60.0).map { (id, kg) ->
                RoutineBlock.create(listOf(RoutineExercise(exerciseId = id, sets = List(3) { PlannedSet.normal(kg, 5) })), 90)
            },
        )
        // The test expects this history to produce two offers. A progression suggestion raises the
        // squat from 100 to 102.5 kg, and an ease-in lowers the bench from 60 to 52.5 kg; the
        // bench was last done 20 days ago.
        val past = listOf(
            EngineFixtures.pastWorkout(BENCH, now.minus(Duration.ofDays(20)), 60.0, 5, 5, 5),
            EngineFixtures.pastWorkout(squat, now.minus(Duration.ofDays(5)), 100.0, 7, 7, 7),
            EngineFixtures.pastWorkout(squat, now.minus(Duration.ofDays(2)), 100.0, 7, 7, 7),
        )
        val settings = started.copy(progression = ProgressionSettings(mode = ProgressionMode.HINT, stallSessions = 1))
        launch(StoredData(routines = listOf(routine), workouts = past, settings = settings)) { model ->
            tapIn("homeList", "startRoutine-${routine.name}")
            await(hasTestTag("easeIn"))
            val benchWeights = { model.sets(1).map { it.actual.weight } }

            tapIn("workoutList", "useSuggestion")
            until { model.sets(0).all { it.actual.weight == 102.5 } }
            tapIn("workoutList", "useEaseIn")
            until { benchWeights().all { it == 52.5 } }

            // Undo puts both blocks back to the planned 100 and 60 kg, including the squat
            // suggestion already applied. It clears easeIn and offers the suggestion again.
            compose.onNodeWithTag("undoEaseIn").performClick()
            until { benchWeights().all { it == 60.0 } && model.sets(0).all { it.actual.weight == 100.0 } }
            assertNull(model.active.easeIn)
            compose.onNodeWithTag("workoutList").performScrollToNode(hasTestTag("useSuggestion"))
            compose.onNodeWithTag("useSuggestion").assertExists()
        }
        // Once a set is logged, the normal weights no longer come back.
        launch(StoredData(routines = listOf(routine), workouts = past, settings = settings)) { model ->
            tapIn("homeList", "startRoutine-${routine.name}")
            await(hasTestTag("useEaseIn"))
            compose.onNodeWithTag("useEaseIn").performClick()
            compose.onNodeWithTag("primaryAction").performClick()
            // The ease-in is applied and a squat set is completed before undo is tapped.
            until { model.sets(0)[0].isCompleted && model.sets(1).all { it.actual.weight == 52.5 } }
            tapIn("workoutList", "undoEaseIn")
            // There is no change to poll for here, so waitForIdle lets the undo tap be handled
            // before the check that the bench stays at 52.5.
            compose.waitForIdle()
            assertTrue(model.sets(1).all { it.actual.weight == 52.5 })
        }
    }

    @Test
    fun finishAWorkoutIntoHistoryAndDiscardOne() = launch(WorkoutKit.data(settings = started)) { model ->
        openWorkout()
        // A 70 kg set is completed and its rest skipped before Cable Fly is added. The cable fly
        // is switched to and a set of it is done, so the finish sheet offers both updating Push
        // and adding the cable fly.
        compose.onNodeWithContentDescription(app.getString(R.string.x_weight, model.label(0))).performScrollTo().performTextReplacement("70")
        until { model.sets()[0].actual.weight == 70.0 }
        compose.onNodeWithTag("primaryAction").performClick()
        await(hasTestTag("skipRest"))
        compose.onNodeWithTag("skipRest").performClick()
        tapIn("workoutList", "chooseExercises")
        pick(cableFly)
        compose.onNodeWithTag("pickDone").performClick()
        until { model.active.blocks.size == 3 }
        // An added exercise goes into the routine once a set of it is done.
        tapIn("workoutList", "planBlock2")
        compose.onNodeWithText(app.getString(R.string.switch_to_it)).performClick()
        until { model.active.currentBlockId == model.active.blocks[1].id }
        compose.onNodeWithTag("primaryAction").performClick()
        until { model.sets(1).first().isCompleted }

        compose.onNodeWithTag("finishWorkout").performClick()
        await(hasTestTag("finishSheet"))
        within("finishSheet", app.getString(R.string.update_x, "Push")).assertExists()
        within("finishSheet", app.getString(R.string.add_x, cableFly)).assertExists()
        compose.onNodeWithTag("saveWorkout").performScrollTo().performClick()
        await(hasTestTag("workoutDetail"))
        // Saving opens the saved workout's detail and clears active; the history card is then
        // reached through back.
        val saved = model.current.workouts.single()
        assertNull(model.current.active)
        compose.onNodeWithContentDescription(app.getString(R.string.back)).performClick()
        await(hasTestTag("historyCard-${saved.name}"))
        val push = model.current.routines.single()
        // The routine gains the cable fly at its position in the workout, and the bench's first
        // target takes the 70 kg logged.
        assertEquals(listOf(BENCH, "rdb_cable-fly", FLY), push.blocks.map { it.exercises.single().exerciseId })
        assertEquals(70.0, push.blocks[0].exercises[0].sets[0].target.weight)

        // An empty workout from home tests discard: cancel in the confirmation keeps it, and
        // confirming clears active and closes the workout. History still holds only the saved
        // workout.
        select(Tab.HOME)
        tapIn("homeList", "startEmptyWorkout")
        await(hasTestTag("workoutList"))
        compose.onNodeWithTag("finishWorkout").performClick()
        compose.onNodeWithTag("discardWorkout").performScrollTo().performClick()
        // A second thought: cancel keeps the workout.
        compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
        assertNotNull(model.current.active)
        compose.onNodeWithTag("discardWorkout").performClick()
        compose.onNodeWithTag("confirmDiscard").performClick()
        until { model.current.active == null }
        gone(hasTestTag("workoutList"))
        assertEquals(listOf(saved.id), model.current.workouts.map { it.id })
    }

    @Test
    fun theNotificationShowsTheSetAndItsButtonsAct() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Shadows of NotificationManager and AlarmManager let the test read the posted card and
        // fire the scheduled rest alarm.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val card = { notifications.getNotification(WorkoutNotifications.ONGOING_ID) }
        fun text() = card()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // Inflates the card's expanded RemoteViews into a throwaway FrameLayout and clicks the
        // view with the given id. That runs the click action the card set on that button.
        fun tap(id: Int) = (card()!!.bigContentView as RemoteViews).apply(app, FrameLayout(app)).findViewById<View>(id)!!.performClick()

        // The data is saved before launch so MainActivity starts with the workout already active;
        // awaitStart returns its model.
        LorrotoStore(app.filesDir).save(WorkoutKit.data(settings = started))
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            val model = StartApp.awaitStart(compose, scenario)
            val ongoing = { WorkoutController.ongoing(model.active, model.current.settings, model::exercise, model::name) }
            // The card text is polled until it equals the text WorkoutController.ongoing builds,
            // then checked to name the first set's title.
            until { text() != null && text() == ongoing().text }
            assertTrue(text()!!.contains(WorkoutFormat.setTitle(model.sets()[0], model.active.blocks[0].exercises[0])))

            // Done on the card completes the set: the model enters a rest, the completed set is
            // persisted to the store and the card text follows.
            tap(R.id.done)
            until { model.active.phase is WorkoutPhase.Resting }
            assertTrue(LorrotoStore(app.filesDir).load().active!!.blocks[0].exercises[0].sets[0].isCompleted)
            until { text() == ongoing().text }

            // Away from the app, the end of the rest is announced; back in it, the notice goes.
            scenario.moveToState(Lifecycle.State.CREATED)
            val rest = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == WorkoutNotifications.ACTION_REST }
            alarms.fireAlarm(rest)
            until { notifications.getNotification(WorkoutNotifications.REST_ID) != null }
            scenario.moveToState(Lifecycle.State.RESUMED)
            until { notifications.getNotification(WorkoutNotifications.REST_ID) == null }

            // Skip on the card ends the rest with a single skipped log, and the card text updates
            // again.
            tap(R.id.skip)
            until { model.active.phase == WorkoutPhase.Lifting }
            assertTrue(model.active.restLogs.single().skipped)
            until { text() == ongoing().text }
        }
    }
}
