/*
 * UI tests for the Settings pages, built on AppJobTest, which supplies launch, select, await,
 * until, compose and app. Each test launches the app with stored data and opens a settings row. It
 * changes values through the Compose UI and waits until the model's settings show them. It then
 * checks the effect elsewhere: onboarding, history and workout screens, scheduled alarms, routine
 * suggestions or heart-rate zones. Three helpers do the navigation: openSetting goes from the
 * Settings tab to a page, tap scrolls that page to a keyed group and taps a row, and choose also
 * picks an entry from the popup that opens.
 */
package com.lorroto.android.ui.settings

import android.app.AlarmManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppLanguage
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.workout.WorkoutActionReceiver
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.android.ui.workout.WorkoutNotifications
import com.lorroto.core.AppSettings
import com.lorroto.core.AppearanceMode
import com.lorroto.core.BarbellEntryMode
import com.lorroto.core.BodyGender
import com.lorroto.core.DurationFormat
import com.lorroto.core.HeartRateZones
import com.lorroto.core.HistoryEditing
import com.lorroto.core.HistoryFormat
import com.lorroto.core.PlannedSet
import com.lorroto.core.ProgressionMode
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.idleSince
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : AppJobTest() {
    /**
     * Reads through data.value!!, so it is only used once the model has loaded its data.
     */
    private val AppModel.settings: AppSettings get() = data.value!!.settings
    /**
     * Stored settings with onboarding already done, so launches start past the onboarding screens.
     */
    private val done = AppSettings(onboardingCompleted = true)

    /** Opens the Settings row tagged [row]. */
    private fun openSetting(row: String) {
        select(Tab.SETTINGS)
        // The row may be off screen in the list, so the list is scrolled to it before the click.
        compose.onNodeWithTag("settingsList").performScrollToNode(hasTestTag(row))
        compose.onNodeWithTag(row).performClick()
        compose.waitForIdle()
    }

    /** Scrolls the open page to its group [key], which lands just under the top bar, and taps the row tagged [tag]. */
    private fun tap(key: String, tag: String) {
        // Scrolls the first scrollable node, the open page's list, by item key; the row tagged
        // [tag] must sit in or near that group to be found.
        compose.onNode(hasScrollToNodeAction()).performScrollToKey(key)
        compose.onNodeWithTag(tag).performClick()
    }

    /** Picks [label] from the choice row tagged [tag] in the group [key]. */
    private fun choose(key: String, tag: String, label: String) {
        tap(key, tag)
        // Only popup nodes are matched, so the row's own text showing the current choice cannot be
        // clicked by mistake.
        compose.onNode(hasText(label) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }

    @Test
    fun onboardingSavesAboutYouAndUnitsThenShowsHome() = launch(data = null) { model ->
        compose.onNodeWithTag("onboardingStart").performClick()
        compose.onNodeWithText(app.getString(R.string.pounds)).performScrollTo().performClick()
        compose.onNodeWithTag("aboutName").performTextInput("Ada")
        // In pounds the height is typed in inches.
        compose.onNodeWithTag("aboutHeight").performTextInput("70")
        compose.onNodeWithTag("onboardingContinue").performClick()
        compose.onNodeWithTag("onboardingNotNow").performClick()
        await(hasTestTag("homeList"))
        // Saving is not immediate, so the test waits for the name before reading the other
        // settings.
        until { model.settings.name == "Ada" }
        assertEquals(WeightUnit.LB, model.settings.weight.unit)
        // The 70 typed in inches is stored in centimetres: 70 × 2.54 = 177.8.
        assertEquals(177.8, model.settings.heightCm!!, 1e-9)
        assertEquals(true, model.settings.onboardingCompleted)
    }

    @Test
    fun aboutYouSavesNameBirthDateHeightAndGender() = launch { model ->
        openSetting("aboutYouRow")
        compose.onNodeWithTag("aboutName").performTextInput("Grace")
        compose.onNodeWithTag("aboutName").performImeAction()
        // Text that is no number is marked wrong and leaves the height unset.
        compose.onNodeWithTag("aboutHeight").performTextInput("abc")
        compose.onNodeWithTag("aboutHeight").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // The invalid text is never saved; replacing it with 172 stores 172.0 cm.
        assertNull(model.settings.heightCm)
        compose.onNodeWithTag("aboutHeight").performTextReplacement("172")
        compose.onNodeWithText(BodyGender.FEMALE.displayName).performClick()
        compose.onNodeWithTag("aboutBirthDate").performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // In the picker's text mode the digits are read as month, day, year, which the later check
        // confirms as 15 June 1990.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("06151990")
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()
        until { model.settings.birthDate != null && model.settings.bodyGender == BodyGender.FEMALE }
        // The birth date is stored as an Instant and compared as a local date in the system zone.
        assertEquals(LocalDate.of(1990, 6, 15), model.settings.birthDate!!.atZone(ZoneId.systemDefault()).toLocalDate())
        assertEquals(172.0, model.settings.heightCm)
        assertEquals("Grace", model.settings.name)
        // The Settings profile row shows them.
        compose.onNodeWithContentDescription(app.getString(R.string.back)).performClick()
        // Back on the list, the profile row shows the name and the summary that aboutSummary
        // builds for now.
        await(hasText("Grace") and hasText(model.settings.aboutSummary(model.now()), substring = true))
    }

    @Test
    fun appearanceAsksForProAndTheLanguageSwitchesToTurkishAndBack() = launch { model ->
        openSetting("settingsAppearance")
        compose.onNodeWithText(AppearanceMode.DARK.displayName).performClick()
        // Picking Dark only raises the Pro prompt for appearance, and the setting stays at System.
        assertEquals(ProFeature.APPEARANCE, model.proPrompt.value)
        await(hasText(app.getString(R.string.pro_not_on_android)))
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()
        assertEquals(AppearanceMode.SYSTEM, model.settings.appearance)

        compose.onNodeWithContentDescription(app.getString(R.string.back)).performClick()
        // The language row sits in the preferences group; choosing Türkçe sets the app language to
        // tr.
        choose("preferences", "settingsLanguage", "Türkçe")
        assertEquals("tr", AppLanguage.current(app))
        // Android 13 and up apply the app's language and recreate the activity; the host does that part here.
        RuntimeEnvironment.setQualifiers("+tr")
        // After the qualifier switch, the tab titles and the preferences labels are expected in
        // Turkish.
        listOf("Ana Sayfa", "Geçmiş", "Akış", "Ayarlar", "Tercihler", "Dil").forEach { await(hasText(it)) }
        choose("preferences", "settingsLanguage", "Telefon dili")
        assertEquals("", AppLanguage.current(app))
        // Back in English, the same labels are checked against the app's own string resources.
        RuntimeEnvironment.setQualifiers("+en")
        listOf(R.string.tab_home, R.string.tab_history, R.string.tab_feed, R.string.tab_settings, R.string.preferences, R.string.language)
            .forEach { await(hasText(app.getString(it))) }
    }

    @Test
    fun poundsAndPlatesPerSideChangeWhatTheWorkoutAndHistoryShow() =
        launch(WorkoutKit.data(settings = done).copy(workouts = listOf(SettingsTestKit.workout(Instant.now().minus(Duration.ofDays(1)))))) { model ->
            openSetting("settingsUnits")
            compose.onNodeWithText(app.getString(R.string.pounds)).performClick()
            choose("barbells", "unitsBarbell", BarbellEntryMode.PLATES_PER_SIDE.displayName)
            until { model.settings.weight.barbellMode == BarbellEntryMode.PLATES_PER_SIDE }

            select(Tab.HISTORY)
            // The history volume is expected in the form HistoryFormat gives for pounds.
            await(hasText(HistoryFormat.volume(900.0, WeightUnit.LB)))
            compose.onNodeWithTag("miniWorkoutBar").performClick()
            await(hasText("LB / SIDE"))
            // 60 kg on the 20 kg bar is 20 kg a side, shown in pounds; 45 lb a side is stored in kg.
            val set = model.data.value!!.active!!.blocks[0].exercises[0].sets[0]
            // The first text field inside this set's row is taken as its weight field.
            val weight = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(hasTestTag("set_${set.id}")))[0]
            weight.assert(hasText(WorkoutFormat.number(WeightUnit.LB.fromKg(20.0))))
            weight.performTextReplacement("45")
            // The set started at 60 kg, so a different value means the edit has been saved.
            until { model.data.value!!.active!!.blocks[0].exercises[0].sets[0].actual.weight != 60.0 }
            // In plates-per-side mode the typed figure is one side in pounds: converted to kg,
            // doubled, then the 20 kg bar is added.
            assertEquals(WeightUnit.LB.toKg(45.0) * 2 + 20, model.data.value!!.active!!.blocks[0].exercises[0].sets[0].actual.weight!!, 1e-9)
        }

    @Test
    fun workoutSettingsTakeEffectInTheNextWorkout() = launch { model ->
        openSetting("settingsWorkout")
        // Sets a default rest of 60 seconds, which the new workout shows as its rest label.
        choose("defaults", "defaultRest", DurationFormat.short(60.0))
        // One tap on the increase button; the new workout's bench exercise then has 4 sets.
        compose.onNodeWithContentDescription(app.getString(R.string.increase_x, app.getString(R.string.default_sets))).performClick()
        choose("idle", "idleReminder", idleText(10))
        // Turns rest-over notifications off and, on the next row, the up-next question after rest,
        // checked through askUpNextAfterRest.
        tap("idle", "restNotifications")
        tap("upNext", "askUpNext")
        choose("warmups", "warmupFactor", percentText(0.5))
        // The warm-up factor is the last change made, so the test waits for it before leaving the
        // page.
        until { model.settings.warmupFactor == 0.5 }

        select(Tab.HOME)
        compose.onNodeWithTag("homeList").performScrollToNode(hasTestTag("startEmptyWorkout"))
        compose.onNodeWithTag("startEmptyWorkout").performClick()
        await(hasTestTag("chooseExercises"))
        compose.onNodeWithTag("chooseExercises").performClick()
        val bench = WorkoutKit.name(WorkoutKit.BENCH)
        compose.onNodeWithTag("searchField").performTextInput(bench)
        compose.onNodeWithTag("pickExercise-$bench").performClick()
        compose.onNodeWithTag("pickDone").performClick()
        await(hasText(WorkoutFormat.restLabel(60, false)))
        val active = model.data.value!!.active!!
        assertEquals(4, active.blocks[0].exercises[0].sets.size)
        assertEquals(false, active.askUpNextAfterRest)
        // The first idle reminder is set ten minutes after the last activity.
        val idle = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.action == WorkoutNotifications.ACTION_IDLE }
        // The earliest idle alarm must fire exactly ten minutes after idleSince.
        assertEquals(active.idleSince.plus(Duration.ofMinutes(10)).toEpochMilli(), idle.minOf { it.triggerAtTime })
        // With the rest-over notification off, a rest sets the alarm for its end but no rest-over reminder.
        compose.onNodeWithTag("primaryAction").performClick()
        // A lambda, so each call reads the alarms as they are at that moment.
        val actions = { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).savedIntent.action } }
        // The primary action starts a rest, which schedules a refresh alarm; the rest alarm must
        // not be among them.
        until { WorkoutActionReceiver.ACTION_REFRESH in actions() }
        assertFalse(WorkoutNotifications.ACTION_REST in actions())
    }

    @Test
    fun progressionSettingsChangeTheSuggestionOfTheNextWorkout() {
        val routine = WorkoutKit.routine(WorkoutKit.BENCH)
        // Two sessions of 60 kg × 7, the top of the 5–7 range; the default push-after of 3 workouts holds the increase back.
        val lifted = routine.copy(blocks = routine.blocks.map { b -> b.copy(exercises = b.exercises.map { it.copy(sets = List(3) { PlannedSet.normal(60.0, 7) }) }) })
        // Two finished workouts from the lifted routine, four and two days ago.
        val workouts = listOf(2L, 4L).map { HistoryEditing.fromRoutine(lifted, Instant.now().minus(Duration.ofDays(it))) }
        launch(StoredData(routines = listOf(routine), workouts = workouts, settings = done)) { model ->
            openSetting("settingsProgression")
            compose.onNodeWithText(ProgressionMode.HINT.displayName).performClick()
            // Sets the barbell step to 5 kg, then a push-after of one workout, so the two stored
            // sessions are enough for an increase.
            choose("steps", "step-barbell", WorkoutFormat.weight(WorkoutFormat.number(5.0), WeightUnit.KG))
            choose("stall", "pushAfter", app.resources.getQuantityString(R.plurals.n_workouts, 1, 1))
            until { model.settings.progression.stallSessions == 1 }

            select(Tab.HOME)
            compose.onNodeWithTag("homeList").performScrollToNode(hasTestTag("startRoutine-Push"))
            compose.onNodeWithTag("startRoutine-Push").performClick()
            await(hasTestTag("useSuggestion"))
            compose.onNodeWithTag("useSuggestion").performClick()
            // The suggestion adds the 5 kg step to 60 kg, so the first set starts at 65 kg.
            until { model.data.value!!.active!!.blocks[0].exercises[0].sets[0].actual.weight == 65.0 }
        }
    }

    @Test
    fun heartRateMaxAndZonesAreSavedAndShown() {
        // Starts one below the 220 top, with a birth date for the age estimate.
        val settings = done.copy(maxHeartRate = 219, birthDate = Instant.parse("1990-06-15T12:00:00Z"))
        launch(StoredData(settings = settings)) { model ->
            openSetting("settingsHeartRate")
            val increase = hasContentDescription(app.getString(R.string.increase_x, app.getString(R.string.max_heart_rate)))
            compose.onNode(increase).performClick()
            until { model.settings.maxHeartRate == 220 }
            // 220 is the top: the button goes no higher.
            compose.onNode(increase).assertIsNotEnabled()
            for (zone in HeartRateZones.zones(220)) {
                // Each zone label caps its upper bound at 220.
                compose.onNodeWithText(app.getString(R.string.x_bpm, "${zone.lower}–${minOf(zone.upper, 220)}")).assertExists()
            }
            compose.onNodeWithTag("useAgeEstimate").performClick()
            // The estimate comes from the stored birth date at the model's current time.
            val estimate = settings.estimatedMaxHeartRate(model.now())!!
            until { model.settings.maxHeartRate == estimate }
            compose.onNodeWithContentDescription(app.getString(R.string.back)).performClick()
            // The Settings row then shows the estimated maximum.
            await(hasText(app.getString(R.string.max_x, estimate)))
        }
    }
}
