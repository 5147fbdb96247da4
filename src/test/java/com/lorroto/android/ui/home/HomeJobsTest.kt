/*
 * Drives the Home and exercise-library flows through the Compose UI: each test launches the app
 * over a prepared StoredData, clicks tagged nodes and checks both the screen and the model's
 * stored data. The small helpers wrap the Compose rule: tag and text find nodes, inPopup limits a
 * text match to popup menus, card scrolls the Home list to a routine, and pick drives the picker's
 * search. Saves land asynchronously, so every data assertion is preceded by awaitData, which waits
 * until model.data satisfies a predicate.
 */
package com.lorroto.android.ui.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.android.ui.workout.WorkoutKit.BENCH
import com.lorroto.android.ui.workout.WorkoutKit.FLY
import com.lorroto.core.AppSettings
import com.lorroto.core.EngineFixtures
import com.lorroto.core.Muscle
import com.lorroto.core.StoredData
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The routine and library jobs, run from the app's start. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : AppJobTest() {
    /**
     * Onboarding already marked complete; used in the StoredData of most tests.
     */
    private val settings = AppSettings(onboardingCompleted = true)
    /**
     * push holds BENCH and FLY, in that order; pull holds FLY alone and is renamed Pull, while
     * push keeps the name the tests call Push.
     */
    private val push = WorkoutKit.routine(BENCH, FLY)
    private val pull = WorkoutKit.routine(FLY).copy(name = "Pull")

    private fun tag(tag: String) = compose.onNodeWithTag(tag)
    private fun text(id: Int) = compose.onNodeWithText(app.getString(id))
    /**
     * Matches the label only under a popup, so a menu item is found even when the same text shows
     * elsewhere on screen.
     */
    private fun inPopup(id: Int) = compose.onNode(hasText(app.getString(id)) and hasAnyAncestor(isPopup()))
    private fun awaitTag(tag: String) = await(hasTestTag(tag))

    /**
     * Non-null assumed: only called after the model has loaded.
     */
    private fun AppModel.routines() = data.value!!.routines

    /** Waits for the stored log to satisfy [done]; the saves post back to the main looper. */
    private fun AppModel.awaitData(done: (StoredData) -> Boolean) = WorkoutKit.await { data.value?.let(done) == true }

    /** The Home card of routine [name], scrolled into view. */
    private fun card(name: String) = tag("homeList").performScrollToNode(hasTestTag("routine-$name")).let { tag("routine-$name") }

    /** In the open picker: searches [query] and ticks [name]. */
    private fun pick(query: String, name: String) {
        // Replacing the text clears the previous search, so consecutive picks don't stack queries.
        tag("searchField").performTextReplacement(query)
        tag("pickExercise-$name").performClick()
    }

    @Test
    fun homeShowsTheStoredRoutinesAndThisWeeksWorkouts() {
        // Both workouts start now, so they fall in this week; one trains BENCH, the other
        // rdb_squat.
        val workouts = listOf(EngineFixtures.pastWorkout(BENCH, Instant.now(), 60.0, 5, 5), EngineFixtures.pastWorkout("rdb_squat", Instant.now(), 100.0, 5, 5))
        launch(StoredData(routines = listOf(push, pull), workouts = workouts, settings = settings)) {
            // The week's count uses the plural resource with quantity 2, matched as a substring of
            // longer text.
            val week = app.resources.getQuantityString(R.plurals.n_workouts, 2, 2)
            await(hasText(week, substring = true))
            compose.onNode(hasContentDescription(app.getString(R.string.a11y_trained), substring = true)).assertExists()
            // The week's muscles figure names both workouts' muscles; last week, with none, has no figure.
            text(R.string.muscles_this_week).assertExists()
            // A node matches only if its description names both chest and quadriceps; two such
            // nodes are expected under weekMuscles.
            val trained = hasContentDescription(Muscle.CHEST.displayName, substring = true) and hasContentDescription(Muscle.QUADRICEPS.displayName, substring = true)
            compose.onAllNodes(trained and hasAnyAncestor(hasTestTag("weekMuscles"))).assertCountEquals(2)
            // Swiping right in the week card's scrollable moves to the previous week.
            compose.onNode(hasScrollAction() and hasAnyAncestor(hasTestTag("weekCard"))).performTouchInput { swipeRight() }
            await(hasText(app.getString(R.string.no_workouts_this_week)))
            tag("weekMuscles").assertDoesNotExist()
            card("Pull")
            tag("routine-Push").assertExists()
            // Push's summary lists its exercise names joined by the list separator.
            compose.onNode(hasText("${WorkoutKit.name(BENCH)}${app.getString(R.string.list_separator)}${WorkoutKit.name(FLY)}")).assertExists()
        }
    }

    @Test
    fun createARoutineWithASupersetThenTheThirdRaisesThePro() = launch(StoredData(routines = listOf(pull), settings = settings)) { model ->
        tag("newRoutine").performClick()
        tag("createManually").performClick()
        tag("routineName").performTextInput("Pull")
        tag("addExercises").performClick()
        pick("bench", WorkoutKit.name(BENCH))
        pick("pec deck", WorkoutKit.name(FLY))
        tag("pickDone").performClick()
        // The first block's menu, SUPERSET, then the sheet's first choice: the other block joins
        // this one.
        tag("blockMenu-0").performClick()
        tag("blockAction-SUPERSET").performClick()
        tag("supersetWith-0").performClick()
        // A name another routine has raises the conflict dialog; cancel, rename, save.
        tag("saveRoutine").performClick()
        await(hasText(app.getString(R.string.name_exists, "Pull")))
        text(R.string.cancel).performClick()
        tag("routineName").performTextReplacement("Push")
        tag("saveRoutine").performClick()
        model.awaitData { it.routines.size == 2 }
        val saved = model.routines().single { it.name == "Push" }
        // One block holding both exercises in pick order shows the superset was saved.
        assertEquals(listOf(listOf(BENCH, FLY)), saved.blocks.map { b -> b.exercises.map { it.exerciseId } })
        // Two routines are the free tier's; a third raises the Pro prompt.
        tag("newRoutine").performClick()
        tag("createManually").performClick()
        await(hasText(app.getString(ProFeature.ROUTINES.title)))
        // The prompt is model state too, not only a dialog.
        assertEquals(ProFeature.ROUTINES, model.proPrompt.value)
    }

    @Test
    fun routineDetailEditsDuplicatesAndDeletes() = launch(StoredData(routines = listOf(push, pull), settings = settings)) { model ->
        card("Push").performClick()
        // The detail list appears asynchronously; the menu is used only once it is there.
        awaitTag("routineDetailList")
        tag("routineMenu").performClick()
        inPopup(R.string.edit).performClick()
        tag("routineName").performTextReplacement("Push A")
        // Moves the second block up, putting FLY ahead of BENCH.
        tag("routineEditor").performScrollToNode(hasTestTag("blockMenu-1"))
        tag("blockMenu-1").performClick()
        tag("blockAction-UP").performClick()
        tag("routineEditor").performScrollToNode(hasTestTag("addSet-$BENCH"))
        // Adds one set to BENCH's block; the assertion below expects four sets there.
        tag("addSet-$BENCH").performClick()
        tag("saveRoutine").performClick()
        model.awaitData { d -> d.routines.any { it.name == "Push A" } }
        // first() is the edited routine: editing keeps its place, and Push was stored first.
        val edited = model.routines().first()
        assertEquals(listOf(FLY, BENCH), edited.exerciseIds)
        // blocks[1] is BENCH's block after the move.
        assertEquals(4, edited.blocks[1].exercises.single().sets.size)
        // A third routine is Pro's: duplicating raises the prompt and copies nothing.
        tag("routineMenu").performClick()
        inPopup(R.string.duplicate).performClick()
        await(hasText(app.getString(ProFeature.ROUTINES.title)))
        // Dismisses the prompt; the routine count is still two.
        text(R.string.ok).performClick()
        assertEquals(2, model.routines().size)
        tag("routineMenu").performClick()
        inPopup(R.string.delete).performClick()
        tag("confirmDeleteRoutine").performClick()
        awaitTag("homeList")
        // After the confirmed delete the app returns to the Home list and only pull's id remains.
        model.awaitData { d -> d.routines.map { it.id } == listOf(pull.id) }
        tag("routine-Push A").assertDoesNotExist()
    }

    @Test
    fun routinesAreReorderedByDragging() = launch(StoredData(routines = listOf(push, pull), settings = settings)) { model ->
        tag("routinesMenu").performClick()
        tag("reorderRoutines").performClick()
        tag("homeList").performScrollToNode(hasTestTag("reorderDone"))
        // Presses Push's drag handle, moves 150 px down in ten 15 px steps, far enough to pass
        // Pull, then releases.
        tag("dragRoutine-Push").performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, 15f)) }
            up()
        }
        // Done commits the new order, which the stored list then shows as Pull, Push.
        tag("reorderDone").performClick()
        model.awaitData { d -> d.routines.map { it.name } == listOf("Pull", "Push") }
    }

    @Test
    fun libraryFindsByNameAndMuscleAndShowsProgressRecordsAndNote() {
        // The instant n days back.
        val days = { n: Long -> Instant.now().minus(Duration.ofDays(n)) }
        // Two BENCH sessions: eight days back at 60 and one day back at 70.
        val workouts = listOf(EngineFixtures.pastWorkout(BENCH, days(8), 60.0, 5, 5), EngineFixtures.pastWorkout(BENCH, days(1), 70.0, 5, 4))
        launch(StoredData(workouts = workouts, settings = settings)) { model ->
            select(Tab.SETTINGS)
            tag("settingsList").performScrollToNode(hasTestTag("exerciseLibraryRow"))
            tag("exerciseLibraryRow").performClick()
            tag("searchField").performTextInput("press")
            // Leg Press is shown first, so its later absence comes from the filter and not the
            // query.
            tag("libraryList").performScrollToNode(hasTestTag("libraryExercise-Leg Press"))
            // Adding the chest filter and applying it removes Leg Press from the results.
            tag("muscleFilter").performClick()
            tag("muscleChip-chest").performScrollTo().performClick()
            tag("showMatches").performClick()
            compose.waitForIdle()
            tag("libraryExercise-Leg Press").assertDoesNotExist()
            tag("libraryExercise-${WorkoutKit.name(BENCH)}").performClick()
            // The chart of both sessions and the records board: heaviest 70, two sessions.
            await(hasText(app.getString(R.string.progress)))
            // The heaviest row must show 70, from the later session, and the sessions row 2.
            compose.onNode(hasText(app.getString(R.string.heaviest)) and hasText("70", substring = true)).performScrollTo()
            compose.onNode(hasText(app.getString(R.string.sessions)) and hasText("2")).assertExists()
            tag("exerciseNote").performScrollTo().performClick()
            // The note editor is the only text field inside a dialog.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Elbows in")
            text(R.string.save).performClick()
            model.awaitData { it.exerciseNotes[BENCH] == "Elbows in" }
            compose.onNodeWithText("Elbows in").assertExists()
        }
    }

    @Test
    fun aCustomExerciseIsCreatedAndUsedInARoutine() = launch { model ->
        tag("newRoutine").performClick()
        tag("createManually").performClick()
        tag("routineName").performTextInput("Home")
        tag("addExercises").performClick()
        // The search text becomes the new exercise's name, as the assertion on custom.name shows.
        tag("searchField").performTextInput("Zercher Hold")
        tag("createCustomExercise").performClick()
        // Without a primary muscle the exercise cannot be created yet.
        tag("createExercise").assertIsNotEnabled()
        tag("customMuscle-quadriceps").performScrollTo().performClick()
        tag("createExercise").performClick()
        // Once saved, the new exercise is ticked in the picker.
        await(hasTestTag("pickDone") and isEnabled())
        tag("pickDone").performClick()
        tag("saveRoutine").performClick()
        model.awaitData { it.routines.isNotEmpty() }
        val custom = model.data.value!!.customExercises.single()
        assertEquals("Zercher Hold", custom.name)
        // The routine's only exercise is the custom exercise, by its generated id.
        assertEquals(listOf(custom.id), model.routines().single().exerciseIds)
        card("Home").assertExists()
        compose.onNodeWithText("Zercher Hold").assertExists()
    }
}
