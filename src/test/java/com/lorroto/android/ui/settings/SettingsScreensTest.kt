/*
 * Drives the backup, cleanup and Pro settings pages through Compose tests on Robolectric, each
 * page hosted alone in a bare activity with a model loaded from given stored data and a navigator
 * that does nothing. The rule chain registers that activity with the shadow package manager before
 * the compose rule launches it. File saves and opens go through SettingsFileTestHooks: a test
 * turns capture on, reads back what a page saved, and hands text to a restore. The hooks are reset
 * after every test. Work the model runs off the main thread is waited for by pumping the main
 * looper until a condition holds.
 */
package com.lorroto.android.ui.settings

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorroto.android.R
import com.lorroto.android.ui.settings.SettingsTestKit.app
import com.lorroto.android.ui.settings.SettingsTestKit.await
import com.lorroto.android.ui.settings.SettingsTestKit.model
import com.lorroto.android.ui.settings.SettingsTestKit.nav
import com.lorroto.android.ui.settings.SettingsTestKit.routine
import com.lorroto.android.ui.settings.SettingsTestKit.workout
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.MeasurementSite
import com.lorroto.core.MeasurementSource
import com.lorroto.core.ProPasses
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutSource
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A 411 by 1200 dp screen gives each page more height than a default device, so more of it is laid
 * out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class SettingsScreensTest {
    /**
     * Not a rule on its own: it runs inside the chain below, because the compose rule launches its
     * activity as it starts, and that must come after the activity is registered.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The pages are hosted in a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    // Without this entry the package manager cannot resolve the activity the
                    // compose rule launches, and the launch fails.
                    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                    base.evaluate()
                }
            }
        },
    ).around(compose)

    /**
     * The hooks live in a shared object, so flags and captured text set by one test would
     * otherwise carry into the next.
     */
    @After
    fun resetHooks() = SettingsFileTestHooks.reset()

    @Test
    fun aBackupRestoresIntoAChangedLog() {
        val workout = workout()
        val model = model(StoredData(routines = listOf(routine), workouts = listOf(workout)))
        // With capture on, the page's save lands in SettingsFileTestHooks.saved as a name and text
        // pair instead of going out as a share.
        SettingsFileTestHooks.captureSaves = true
        compose.setContent { BackupPage(model, nav) }
        compose.onNodeWithTag("shareBackup").performClick()
        // The non-null assertion fails the test here if tapping share saved nothing.
        val (name, text) = SettingsFileTestHooks.saved!!
        // The name is passed as the assertion message, so a failure prints the name that was
        // produced.
        assertTrue(name, name.startsWith("Lorroto backup ") && name.endsWith(".json"))

        // After the backup the workout is deleted and the routine renamed.
        runBlocking { model.commit { it.copy(workouts = emptyList(), routines = listOf(routine.copy(name = "Pull"))) } }
        // The restore's file pick reads this text, which is the backup saved above.
        SettingsFileTestHooks.openText = text
        compose.onNodeWithTag("restoreBackup").performClick()
        // The confirm button appears only after the restore has read the text, which may finish
        // after the click returns.
        await { compose.onAllNodesWithTag("confirmRestore").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithTag("confirmRestore").performClick()
        // The restore applies off the main thread, so the model is polled until the deleted
        // workout is back.
        await { model.current.workouts.isNotEmpty() }
        // The log is replaced rather than merged: the deleted workout returns and the routine
        // renamed to Pull is gone, leaving only Push.
        assertEquals(listOf(workout.id), model.current.workouts.map { it.id })
        assertEquals(listOf("Push"), model.current.routines.map { it.name })
        compose.onNodeWithTag("restoreResult").assertExists()
    }

    @Test
    fun cleanupDeletesOnlyTheChosenKinds() {
        val logged = workout()
        // A second workout, later than the first and marked as coming from an import source, so
        // the two kinds can be told apart.
        val imported = workout(Instant.parse("2025-01-03T17:00:00Z")).copy(source = WorkoutSource.STRONG)
        val day = Instant.parse("2025-01-02T08:00:00Z")
        // One measurement entered by hand and one imported, neither of which is chosen for cleanup
        // below.
        val measurements = listOf(
            BodyMeasurement(site = MeasurementSite.WEIGHT, value = 80.0, date = day),
            BodyMeasurement(site = MeasurementSite.WAIST, value = 82.0, date = day, source = MeasurementSource.IMPORTED),
        )
        val model = model(StoredData(routines = listOf(routine), workouts = listOf(logged, imported), measurements = measurements))
        compose.setContent { CleanupPage(model, nav) }
        // Only imported workouts and routines are chosen; logged workouts and every kind of
        // measurement stay unselected.
        compose.onNodeWithTag("cleanup-IMPORTED_WORKOUTS").performClick()
        compose.onNodeWithTag("cleanup-ROUTINES").performClick()
        // Delete opens a confirmation, and nothing is removed until it is confirmed.
        compose.onNodeWithTag("cleanupDelete").performClick()
        compose.onNodeWithTag("cleanupConfirm").performClick()
        // Routines emptying shows the deletion has run, since it does not finish inside the click.
        await { model.current.routines.isEmpty() }
        // Of the two workouts only the one logged in the app remains, and the imported one is
        // gone.
        assertEquals(listOf(logged.id), model.current.workouts.map { it.id })
        // Both measurements survive, including the imported one, because imported workouts and
        // imported measurements are separate choices.
        assertEquals(measurements, model.current.measurements)
    }

    @Test
    fun theProScreenRefusesACodeThatDoesNotVerify() {
        val model = model()
        compose.setContent { ProScreen(model, nav) }
        // A code that carries the pass prefix but whose body cannot verify, so it is rejected by
        // verification rather than by its shape.
        compose.onNodeWithTag("testerCode").performTextInput("${ProPasses.PREFIX}.e30.AAAA")
        compose.onNodeWithTag("activateTesterCode").performClick()
        // The unmerged tree is searched because the error text may be merged into a parent node's
        // semantics.
        compose.onNodeWithText(app.getString(R.string.tester_code_invalid), useUnmergedTree = true).assertExists()
        // A pass id entered in place of the code is told apart.
        compose.onNodeWithTag("testerCode").performTextReplacement("abcdefghjk")
        compose.onNodeWithTag("activateTesterCode").performClick()
        // Ten characters with no prefix get their own message, distinct from the one for a failed
        // verification.
        compose.onNodeWithText(app.getString(R.string.tester_code_is_id), useUnmergedTree = true).assertExists()
        // Neither attempt turned Pro on or stored a pass.
        assertFalse(model.isPro.value)
        assertNull(model.pro.pass.value)
    }
}
