/*
 * Drives the History tab's History, Stats and Body screens through the compose test rule, starting
 * from an app launched with a seeded StoredData. It then checks both the screens and the log held
 * by the AppModel. Each test launches with its seed, selects Tab.HISTORY, and drives taps, text
 * replacements and semantics actions. Writes are checked through awaitStored, which idles the main
 * looper before each read of model.data, because the stored log can change after a click returns.
 * Free-tier limits are checked by reading model.proPrompt right after a tap on a gated item.
 */
package com.lorroto.android.ui.history

import android.os.Looper
import androidx.compose.material3.R as M3R
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.settings.SettingsTestKit
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AppSettings
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyUnits
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryFormat
import com.lorroto.core.MeasurementSite
import com.lorroto.core.Muscle
import com.lorroto.core.StatsRange
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The History, Stats and Body jobs, run from the app's start. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest : AppJobTest() {
    /**
     * Marks onboarding completed in every StoredData built here. The test that launches with no
     * seed does without it.
     */
    private val done = AppSettings(onboardingCompleted = true)
    /**
     * Subtracts whole 24-hour days from the current instant, not calendar dates; daysAgo(90) is 90
     * × 86,400 seconds back.
     */
    private fun daysAgo(days: Long): Instant = Instant.now().minus(days, DAYS)
    private fun workouts(vararg workouts: CompletedWorkout) = StoredData(workouts = workouts.toList(), settings = done)
    /**
     * Throws if the model has not loaded its data yet, so call it only after launch has produced
     * the model.
     */
    private fun AppModel.stored() = data.value!!
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Waits until the stored log satisfies [done]. */
    private fun AppModel.awaitStored(done: (StoredData) -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done(stored()) }

    /**
     * Seeds one workout 3 days old and one 90 days old; only the recent one should be listed on
     * the free tier.
     */
    @Test
    fun historyListShowsRecentWorkoutsAndLocksOlderOnesForFree() =
        launch(workouts(SettingsTestKit.workout(daysAgo(3)).copy(name = "Recent"), SettingsTestKit.workout(daysAgo(90)).copy(name = "Old"))) { model ->
            select(Tab.HISTORY)
            // Waiting for the recent card first makes sure the list has rendered before the old
            // card's absence is asserted.
            await(hasTestTag("historyCard-Recent"))
            compose.onNodeWithTag("historyCard-Old").assertDoesNotExist()
            compose.onNodeWithTag("workoutHistory").performScrollToNode(hasTestTag("olderWorkoutsPro"))
            // The plural with a count of 1 matches the single hidden 90-day workout.
            compose.onNodeWithText(app.resources.getQuantityString(R.plurals.n_older_workouts, 1, 1)).assertExists()
            compose.onNodeWithTag("olderWorkoutsPro").performClick()
            // The tap on the locked row raises the History Pro prompt instead of listing the old
            // workouts.
            assertEquals(ProFeature.HISTORY, model.proPrompt.value)
        }

    /**
     * Starts with one routine and no workouts, so the single saved workout can only be the one
     * logged here.
     */
    @Test
    fun logAPastWorkoutCopiedFromARoutineThenEditIt() =
        launch(StoredData(routines = listOf(SettingsTestKit.routine), settings = done)) { model ->
            select(Tab.HISTORY)
            compose.onNodeWithContentDescription(text(R.string.log_past_workout_title)).performClick()
            await(hasTestTag("workoutEditor"))
            // An empty workout can't be saved.
            compose.onNodeWithTag("editorSave").assertIsNotEnabled()
            compose.onNodeWithTag("editorCopy").performClick()
            // Limits the match to the copy picker so the tap hits the routine there and not any
            // other "Push" text.
            compose.onNode(hasText("Push") and hasAnyAncestor(hasTestTag("copyPicker"))).performClick()
            compose.onNodeWithTag("editorName").performTextReplacement("Morning push")
            compose.onNodeWithTag("editorSave").performClick()
            model.awaitStored { it.workouts.singleOrNull()?.name == "Morning push" }
            // The copied routine's working sets come over with it, three by this assertion.
            assertEquals(3, model.stored().workouts.single().workingSetCount)
            // Edit it from its detail: the first set's reps.
            compose.onNodeWithTag("historyCard-Morning push").performClick()
            compose.onNodeWithTag("workoutMenu").performClick()
            compose.onNodeWithText(text(R.string.edit_workout)).performClick()
            val firstSet = text(R.string.x_set_x, WorkoutKit.name(WorkoutKit.BENCH), 1)
            // The content description is the first set's label plus " reps", which picks out that
            // set's reps field among its siblings.
            compose.onNode(hasContentDescription("$firstSet reps")).performTextReplacement("8")
            compose.onNodeWithTag("editorSave").performClick()
            model.awaitStored { it.workouts.single().exercises[0].sets[0].actual.reps == 8 }
        }

    /**
     * Seeds one routine and one 2-day-old workout whose card is named after that routine.
     */
    @Test
    fun workoutDetailSavesAsRoutineLogsAgainAndDeletes() =
        launch(StoredData(routines = listOf(SettingsTestKit.routine), workouts = listOf(SettingsTestKit.workout(daysAgo(2))), settings = done)) { model ->
            val original = model.stored().workouts.single().id
            select(Tab.HISTORY)
            compose.onNodeWithTag("historyCard-Push").performClick()
            await(hasTestTag("workoutDetail"))
            fun menu(item: Int) {
                compose.onNodeWithTag("workoutMenu").performClick()
                compose.onNodeWithText(text(item)).performClick()
            }
            menu(R.string.save_as_routine)
            await(hasText(text(R.string.saved_as_routine)))
            compose.onNodeWithText(text(R.string.ok)).performClick()
            // Saving as a routine grows the list from 1 to 2 routines.
            assertEquals(2, model.stored().routines.size)
            // A third routine is past the free limit.
            menu(R.string.save_as_routine)
            // At the limit the menu item raises the Routines Pro prompt instead of saving.
            assertEquals(ProFeature.ROUTINES, model.proPrompt.value)
            // OK dismisses the prompt so the next menu tap reaches the detail screen.
            compose.onNodeWithText(text(R.string.ok)).performClick()
            menu(R.string.log_again_copy)
            await(hasTestTag("workoutEditor"))
            compose.onNodeWithTag("editorSave").performClick()
            // Log again opens a prefilled editor; saving it adds a second workout beside the
            // original.
            model.awaitStored { it.workouts.size == 2 }
            menu(R.string.delete_workout)
            compose.onNodeWithText(text(R.string.delete)).performClick()
            model.awaitStored { it.workouts.none { it.id == original } }
            assertEquals(1, model.stored().workouts.size)
            // With the shown workout deleted, the detail screen gives way to the history list.
            await(hasTestTag("workoutHistory"))
        }

    @Test
    fun statsDashboardShowsTheFreeRangesAndAProRangeAsksForPro() =
        launch(workouts(SettingsTestKit.workout(daysAgo(3)), SettingsTestKit.workout(daysAgo(40)))) { model ->
            select(Tab.HISTORY)
            // The workouts are 3 and 40 days old.
            compose.onNodeWithText(text(R.string.stats)).performClick()
            fun range(range: StatsRange) {
                compose.onNodeWithTag("statsRange").performClick()
                // The popup ancestor keeps the match off the range title, which shows the same
                // long title.
                compose.onNode(hasText(range.longTitle) and hasAnyAncestor(isPopup())).performClick()
            }
            // Each workout lifts 3 × 60 kg × 5.
            for ((range, volume) in listOf(StatsRange.MONTHS2 to 1_800.0, StatsRange.WEEKS4 to 900.0)) {
                // Two months covers both workouts, 900 + 900 = 1,800; four weeks covers only the
                // 3-day-old one, 900.
                range(range)
                compose.onNodeWithTag("statsRangeTitle").assert(hasText(range.longTitle))
                compose.onNodeWithText(HistoryFormat.volume(volume, WeightUnit.KG)).assertExists()
            }
            // A year is a Pro range, so choosing it only raises the prompt.
            range(StatsRange.YEAR1)
            assertEquals(ProFeature.STATS, model.proPrompt.value)
            // The title stays on four weeks, the last free range chosen.
            compose.onNodeWithTag("statsRangeTitle").assert(hasText(StatsRange.WEEKS4.longTitle))
        }

    @Test
    fun muscleDrillDownListsTheExercisesForAMuscle() = launch(workouts(SettingsTestKit.workout(daysAgo(20)))) {
        select(Tab.HISTORY)
        compose.onNodeWithText(text(R.string.stats)).performClick()
        // Chest, last trained 20 days ago, is among the muscles not trained lately.
        compose.onNodeWithTag("stats").performScrollToNode(hasText(Muscle.CHEST.displayName))
        compose.onNodeWithText(Muscle.CHEST.displayName).performClick()
        await(hasTestTag("muscleExercises"))
        // The single 20-day-old workout counts as one session for the bench.
        compose.onNodeWithTag("muscleExercise-${WorkoutKit.BENCH}")
            .assert(hasText(app.resources.getQuantityString(R.plurals.n_sessions, 1, 1)))
    }

    @Test
    fun bodyMeasurementsFromTheGuidedSessionShowInOverviewTrendAndSiteHistory() {
        // A neck reading of 40.0 from 10 days ago gives the session its starting value.
        val earlier = BodyMeasurement(site = MeasurementSite.NECK, value = 40.0, date = daysAgo(10))
        // Formats a neck value the way the screens show it, for the KG unit.
        val cm = { value: Double -> BodyUnits.text(value, MeasurementSite.NECK, WeightUnit.KG) }
        launch(StoredData(measurements = listOf(earlier), settings = done)) { model ->
            select(Tab.HISTORY)
            compose.onNodeWithText(text(R.string.body)).performClick()
            compose.onNodeWithContentDescription(text(R.string.measure_now)).performClick()
            // The neck starts at its last value: one step down, then skip the other sites.
            compose.onNodeWithContentDescription(text(R.string.decrease_by_x, number(0.5))).performClick()
            // The default screen is too short for the session's buttons row; its click is sent as an action.
            compose.onNodeWithTag("measureNext").performSemanticsAction(SemanticsActions.OnClick)
            // The neck is already recorded, so every other circumference is skipped, one fewer
            // than the count of sites.
            repeat(MeasurementSite.circumferences.size - 1) { compose.onNodeWithTag("measureSkip").performClick() }
            // The earlier reading plus the new one makes two.
            model.awaitStored { it.measurements.size == 2 }
            compose.onNodeWithTag("body").performScrollToNode(hasTestTag("site-neck"))
            // One 0.5 step down from 40.0 gives 39.5, shown with a falling delta of 0.5.
            compose.onNodeWithTag("site-neck").assert(hasText(cm(39.5))).assert(hasText("▼ 0.5"))
            // Its chart and history, newest first; edit today's record, then delete it.
            compose.onNodeWithTag("site-neck").performClick()
            // The chart's description runs from the oldest value, 40.0, to the newest, 39.5.
            await(hasContentDescription(text(R.string.x_trend_from_x_to_x, MeasurementSite.NECK.displayName, cm(40.0), cm(39.5))))
            // Scrolling to the second row brings both rows into the tree; row 0 is the newest,
            // today's 39.5.
            compose.onNodeWithTag("siteDetail").performScrollToNode(hasTestTag("siteHistory-1"))
            compose.onNodeWithTag("siteHistory-0").performClick()
            compose.onNodeWithTag("recordDone").performClick()
            compose.onNodeWithTag("recordValue-neck").performTextReplacement("39")
            // A zero reading is refused.
            compose.onNodeWithTag("recordValue-neck").performTextReplacement("0")
            // After 39 is typed, replacing it with 0 disables Done; 39 is then typed again.
            compose.onNodeWithTag("recordDone").assertIsNotEnabled()
            compose.onNodeWithTag("recordValue-neck").performTextReplacement("39")
            compose.onNodeWithTag("recordDone").performClick()
            // Sorting makes the check ignore order; the earlier 40.0 is unchanged and the edited
            // record now holds 39.0.
            model.awaitStored { it.measurements.map { it.value }.sorted() == listOf(39.0, 40.0) }
            // Moving it to another day, twice: each time the dialog stays on the moved record.
            for (days in 1L..2L) {
                // The date is taken in the test's zone so it matches the stored instant converted
                // back to a local date.
                val moved = LocalDate.now(zone()).minusDays(days)
                compose.onNodeWithTag("recordDone").performClick()
                compose.onNodeWithTag("recordDate").performClick()
                // Input mode accepts typed digits in the MMddyyyy pattern used below.
                compose.onNodeWithContentDescription(text(M3R.string.m3c_date_picker_switch_to_input_mode)).performClick()
                compose.onNode(hasSetTextAction() and hasText(text(M3R.string.m3c_date_input_label)))
                    .performTextReplacement(moved.format(DateTimeFormatter.ofPattern("MMddyyyy")))
                compose.onNodeWithText(text(R.string.ok)).performClick()
                compose.onNodeWithTag("recordDone").performClick()
                model.awaitStored { it.measurements.any { m -> m.value == 39.0 && m.date.atZone(zone()).toLocalDate() == moved } }
                // The dialog's date heading follows the record to its new day.
                compose.onNode(hasText(Dates.long(moved)) and hasAnyAncestor(isDialog())).assertExists()
                compose.onNodeWithTag("recordEntry-neck").assert(hasText(cm(39.0)))
            }
            compose.onNode(hasContentDescription(text(R.string.history_delete_action)) and hasAnyAncestor(isDialog())).performClick()
            compose.onNodeWithText(text(R.string.history_delete_action)).performClick()
            // Deleting the edited record leaves only the seeded reading's id.
            model.awaitStored { it.measurements.map { m -> m.id } == listOf(earlier.id) }
        }
    }

    @Test
    fun closingAMeasuringSessionWithValuesAsksAndSaveStoresThem() = launch { model ->
        select(Tab.HISTORY)
        compose.onNodeWithText(text(R.string.body)).performClick()
        val measure = { compose.onNodeWithContentDescription(text(R.string.measure_now)).performClick() }
        // The dialog ancestor picks the session's own close button out of any other Cancel on
        // screen.
        val close = { compose.onNode(hasContentDescription(text(R.string.cancel)) and hasAnyAncestor(isDialog())).performClick() }
        // With nothing entered, closing just closes.
        measure()
        close()
        // With nothing entered, closing skips the confirmation; the session's Next button is gone
        // at once.
        compose.onNodeWithTag("measureNext").assertDoesNotExist()
        // The neck's reading taken, closing asks; Save stores it.
        measure()
        // Next records the neck at its starting value, giving the session one reading to lose.
        compose.onNodeWithTag("measureNext").performSemanticsAction(SemanticsActions.OnClick)
        close()
        // The Keep going choice shows that the close was held for confirmation.
        compose.onNodeWithText(text(R.string.keep_going)).assertExists()
        compose.onNodeWithText(text(R.string.save)).performClick()
        // Only the neck reading is stored, because the session was saved right after it.
        model.awaitStored { it.measurements.map { m -> m.site } == listOf(MeasurementSite.NECK) }
        compose.onNodeWithTag("measureNext").assertDoesNotExist()
    }
}
