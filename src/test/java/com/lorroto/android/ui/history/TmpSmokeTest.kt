package com.lorroto.android.ui.history

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.LorrotoStore
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.Tab
import com.lorroto.core.*
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TmpSmokeTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun screensRender() {
        val now = Instant.now()
        val set = SessionSet(type = SetType.NORMAL, target = SetTarget(weight = 60.0, reps = 5), completedAt = now.minusSeconds(86_000))
        val w = CompletedWorkout(name = "Push", startedAt = now.minusSeconds(90_000), endedAt = now.minusSeconds(86_400),
            blocks = listOf(SessionBlock.create(listOf(SessionExercise(exerciseId = "rdb_bench-press", sets = listOf(set, set))), 90)),
            heartRate = listOf(HeartRateSample(60.0, 120), HeartRateSample(600.0, 140)))
        val old = w.copy(id = "old", startedAt = now.minusSeconds(200L * 86_400), endedAt = now.minusSeconds(200L * 86_400 - 3600))
        val day = LocalDate.now(zone()).minusDays(1)
        val ms = listOf(
            BodyMeasurement(site = MeasurementSite.WAIST, value = 80.0, date = day.atTime(8, 0).atZone(zone()).toInstant()),
            BodyMeasurement(site = MeasurementSite.WAIST, value = 82.0, date = day.minusDays(9).atTime(8, 0).atZone(zone()).toInstant()),
            BodyMeasurement(site = MeasurementSite.WEIGHT, value = 80.0, date = day.atTime(8, 0).atZone(zone()).toInstant()),
        )
        LorrotoStore(app.filesDir).save(StoredData(workouts = listOf(w, old), measurements = ms))
        AppUpdateTestHooks.fetch = { throw IOException("offline") }
        val model = AppModel(app)
        val end = System.currentTimeMillis() + 10_000
        while (model.data.value == null) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        val opened = mutableListOf<Any>()
        val nav = object : Navigator {
            override fun select(tab: Tab, historySection: Int?, reset: Boolean) {}
            override fun back() {}
            override fun open(route: Any) { opened += route }
            override fun showWorkout() {}
        }
        var screen by mutableIntStateOf(0)
        var section by mutableIntStateOf(0)
        rule.setContent {
            when (screen) {
                0 -> HistoryScreen(model, nav, section) { section = it }
                1 -> WorkoutDetail(model, nav, w.id)
                2 -> MeasurementSiteDetail(model, nav, MeasurementSite.WAIST)
                3 -> MuscleExercises(model, nav, Muscle.CHEST)
                4 -> MeasureSessionDialog(model, MeasurementSite.circumferences) {}
                5 -> MeasurementRecordDialog(model, day, MeasurementRecord.Kind.TAPE) {}
                6 -> WorkoutEditorDialog(model, w, false, {}, {})
                7 -> WorkoutCopyPicker(model, now, {}, {})
            }
        }
        rule.onNodeWithTag("stats").assertExists()
        section = 1; rule.waitForIdle(); rule.onNodeWithTag("workoutHistory").assertExists(); rule.onNodeWithTag("olderWorkoutsPro").assertExists()
        section = 2; rule.waitForIdle(); rule.onNodeWithTag("body").assertExists()
        rule.onNodeWithTag("measurementDays").performClick(); rule.waitForIdle(); rule.onNodeWithTag("measurementDaysList").assertExists()
        screen = 1; rule.waitForIdle(); rule.onNodeWithTag("workoutDetail").assertExists()
        rule.onNodeWithTag("musclesWorked").performClick(); rule.waitForIdle(); rule.onNodeWithTag("musclesWorkedDialog").assertExists()
        screen = 2; rule.waitForIdle(); rule.onNodeWithTag("siteDetail").assertExists()
        screen = 3; rule.waitForIdle(); rule.onNodeWithTag("muscleExercises").assertExists()
        screen = 4; rule.waitForIdle(); rule.onNodeWithTag("measureNext").performClick(); rule.waitForIdle()
        screen = 5; rule.waitForIdle(); rule.onNodeWithTag("recordDone").performClick(); rule.waitForIdle(); rule.onNodeWithTag("recordDate").assertExists()
        screen = 6; rule.waitForIdle(); rule.onNodeWithTag("workoutEditor").assertExists()
        screen = 7; rule.waitForIdle(); rule.onNodeWithTag("copyPicker").assertExists()
    }
}
