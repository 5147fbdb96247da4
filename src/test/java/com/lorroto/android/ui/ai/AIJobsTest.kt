package com.lorroto.android.ui.ai

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.LorrotoTheme
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.social.entraAuth
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AccentTheme
import com.lorroto.core.AppSettings
import com.lorroto.core.AppearanceMode
import com.lorroto.core.HistoryEditing
import com.lorroto.core.StoredData
import com.lorroto.core.ai.APIAICoach
import com.microsoft.identity.nativeauth.NativeAuthStandIn
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The AI jobs from the app's start: without Pro each entry ends at the Pro prompt; behind the gate each dialog runs against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AIJobsTest : AppJobTest() {
    private val push = WorkoutKit.routine(WorkoutKit.BENCH, WorkoutKit.FLY)
    private val legs = WorkoutKit.routine("rdb_squat", "rdb_romanian-deadlift").copy(name = "Legs")

    /** The two routines, each done every week for the last six weeks. */
    private val data = StoredData(
        routines = listOf(push, legs),
        workouts = (1..12).map { HistoryEditing.fromRoutine(if (it % 2 == 0) push else legs, Instant.now().minus(Duration.ofDays(it * 3L))) },
        settings = AppSettings(onboardingCompleted = true),
    )

    @Before
    fun coachWithPass() {
        AICoachTestHooks.coach = { APIAICoach(AICoachTestHooks.baseUrl, entraAuth(it), { "tester pass" }) }
    }

    @After
    fun resetCoach() {
        AICoachTestHooks.reset()
        runBlocking { entraAuth(app).signOut() }
    }

    private fun signIn() = runBlocking {
        entraAuth(app).startEmailSignIn("coach@example.com")
        entraAuth(app).verifyEmailCode(ShadowLog.getLogsForTag(NativeAuthStandIn.LOG_TAG).last().msg.takeLast(NativeAuthStandIn.CODE_LENGTH))
    }

    /** Opens [dialog] where the app opens it once the Pro gate lets a Pro user through, and accepts the AI notice. */
    private fun behindTheGate(dialog: @Composable (AppModel) -> Unit, stored: StoredData = data, test: (AppModel) -> Unit) = launch(stored) { model ->
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity
        activity.setContent {
            CompositionLocalProvider(LocalPro provides true) { LorrotoTheme(AppearanceMode.SYSTEM, AccentTheme.LIME) { dialog(model) } }
        }
        await(hasTestTag("aiNoticeAccept"))
        compose.onNodeWithTag("aiNoticeAccept").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("aiNotice")).fetchSemanticsNodes().isEmpty() }
        test(model)
    }

    private fun routine(model: AppModel, name: String) = model.data.value!!.routines.first { it.name == name }

    /** Taps a confirm button; on the small default screen a dialog's buttons can sit below its edge. */
    private fun confirm(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun everyAIEntryEndsAtTheProPromptWithoutPro() = launch(data) { model ->
        fun prompted() {
            compose.waitUntil(5_000) { model.proPrompt.value == ProFeature.AI_COACH }
            compose.onNodeWithText(app.getString(R.string.ok)).performClick()
            compose.waitUntil(5_000) { model.proPrompt.value == null }
        }
        // Planning, from Home's New.
        compose.onNodeWithTag("homeList").performScrollToNode(hasTestTag("newRoutine"))
        compose.onNodeWithTag("newRoutine").performClick()
        compose.onNodeWithTag("createWithAI").performClick()
        prompted()
        // Routine review, from the routine.
        compose.onNodeWithTag("homeList").performScrollToNode(hasTestTag("routine-Push"))
        compose.onNodeWithTag("routine-Push").performClick()
        compose.onNodeWithTag("routineDetailList").performScrollToNode(hasTestTag("reviewRoutine"))
        compose.onNodeWithTag("reviewRoutine").performClick()
        prompted()
        // Exercise question, from an exercise of the routine.
        compose.onNodeWithTag("routineDetailList").performScrollToNode(hasTestTag("routineExercise-${WorkoutKit.BENCH}"))
        compose.onNodeWithTag("routineExercise-${WorkoutKit.BENCH}").performClick()
        compose.onNodeWithTag("askExercise").performScrollTo().performClick()
        prompted()
        // Progress review, from the stats.
        select(Tab.HISTORY)
        compose.onNode(hasText(app.getString(R.string.stats)) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        compose.onNodeWithTag("stats").performScrollToNode(hasTestTag("reviewWithAI"))
        compose.onNodeWithTag("reviewWithAI").performClick()
        prompted()
        // The AI coach row in Settings.
        select(Tab.SETTINGS)
        compose.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("aiCoachPro"))
        compose.onNodeWithTag("aiCoachPro").performClick()
        prompted()
    }

    @Test
    fun routineReviewAppliedToTheRoutineAfterSigningIn() = behindTheGate({ RoutineReviewDialog(it, push, {}) {} }) { model ->
        // Signed out, the review ends in its error with a sign-in offer.
        compose.onNodeWithTag("reviewStart").performClick()
        await(hasTestTag("aiSignIn"))
        compose.onNodeWithTag("aiFailureMessage").assertExists()
        signIn()
        compose.onNodeWithTag("aiTryAgain").performClick()
        await(hasTestTag("reviewApply"))
        compose.onNodeWithTag("reviewApply").performClick()
        confirm("reviewUpdate")
        // "More muscle" adds a set to each exercise with fewer than four.
        until { routine(model, "Push").blocks.map { it.exercises[0].sets.size } == listOf(4, 4) }
    }

    @Test
    fun exerciseQuestionsAlternativeReplacesTheExercise() {
        signIn()
        val bench = push.blocks[0].exercises[0]
        behindTheGate({ ExerciseQuestionDialog(it, WorkoutKit.BENCH, push.id, bench.id) {} }) { model ->
            // A blank question can't be sent.
            compose.onNodeWithTag("exerciseQuestionSend").assertIsNotEnabled()
            compose.onNodeWithTag("exerciseQuestionInput").performTextInput("Something easier on my shoulders?")
            compose.onNodeWithTag("exerciseQuestionSend").performScrollTo().performClick()
            await(hasTestTag("exerciseAnswer"))
            val replace = SemanticsMatcher("a replace button") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("exerciseReplace-") == true }
            val alternative = compose.onAllNodes(replace).onFirst().fetchSemanticsNode().config[SemanticsProperties.TestTag].removePrefix("exerciseReplace-")
            compose.onAllNodes(replace).onFirst().performScrollTo().performClick()
            confirm("exerciseConfirmReplace")
            await(hasTestTag("exerciseReplaced"))
            until { routine(model, "Push").exerciseIds == listOf(alternative, WorkoutKit.FLY) }
        }
    }

    @Test
    fun planBuiltFromTheAnswersIsSaved() {
        signIn()
        // A stored routine already has the name of the plan's second day.
        val day2 = WorkoutKit.routine(WorkoutKit.FLY).copy(name = "Day 2")
        behindTheGate({ AIRoutineBuilder(it) {} }, data.copy(routines = data.routines + day2)) { model ->
            // Without a goal there is no next step.
            compose.onNodeWithTag("planNext").assertIsNotEnabled()
            compose.onNodeWithTag("planGoal-strength").performClick()
            repeat(2) { compose.onNodeWithTag("planNext").performClick() }
            compose.onNodeWithTag("planDays-3").performClick()
            repeat(4) { compose.onNodeWithTag("planNext").performClick() }
            compose.onNodeWithTag("planBuild").performClick()
            // The stand-in plans one routine per day for the goal: three of 3–6 reps.
            await(hasText(app.resources.getQuantityString(R.plurals.ai_save_x_routines, 3, 3)))
            compose.onNodeWithText("3-day strength plan").assertExists()
            compose.onNodeWithTag("planSave").performClick()
            until { model.data.value!!.routines.size == 6 }
            // Only the clashing day is renamed, to a name no routine has; the stored Day 2 stays.
            val saved = model.data.value!!.routines.drop(3)
            assertEquals(listOf("Day 1", "Day 4", "Day 3"), saved.map { it.name })
            assertEquals(day2.id, routine(model, "Day 2").id)
            assertTrue(saved.all { r -> r.blocks.isNotEmpty() && r.blocks.all { it.exercises[0].repsMin == 3 && it.exercises[0].repsMax == 6 } })
        }
    }

    @Test
    fun progressReviewUpdatesTheRoutines() {
        signIn()
        behindTheGate({ ProgressReviewDialog(it, 8, onDismiss = {}, onUpdated = {}) }) { model ->
            compose.onNodeWithTag("progressStart").performClick()
            await(hasTestTag("progressApply"))
            compose.onNodeWithTag("progressApply").performClick()
            confirm("progressUpdate")
            // Each routine takes its change (one more set, or a heavier range for a stalled lift).
            until { listOf(push, legs).all { routine(model, it.name).blocks != it.blocks } }
            assertNull(model.proPrompt.value)
        }
    }
}
