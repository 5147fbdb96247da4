package com.lorroto.android.ui.shell

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.lorroto.android.AppModel
import com.lorroto.android.MainActivity
import com.lorroto.android.StartApp
import com.lorroto.android.ui.LaunchSplashGate
import com.lorroto.android.ui.social.social
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AppSettings
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        LaunchSplashGate.disabled = true
        StartApp.useStubs()
    }

    @After
    fun tearDown() {
        LaunchSplashGate.disabled = false
    }

    private fun launch(intent: Intent = Intent(), test: (AppModel) -> Unit) =
        ActivityScenario.launch<MainActivity>(intent.setClass(WorkoutKit.app, MainActivity::class.java))
            .use { test(StartApp.awaitStart(compose, it)) }

    private fun await(tag: String) = try { compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("DEBUG " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)); throw e }

    @Test
    fun freshStartShowsOnboardingThenHomeWhoseTabsOpenTheirScreens() = launch {
        compose.onNodeWithTag("onboarding").assertExists()
        compose.onNodeWithTag("onboardingSkip").performClick()
        await("homeList")
        for ((tab, screen) in listOf("History" to "historySection", "Feed" to "friendsCard", "Settings" to "settingsList", "Home" to "homeList")) {
            compose.onNode(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            await(screen)
        }
    }

    @Test
    fun openWorkoutIntentShowsTheActiveWorkout() {
        WorkoutKit.store().save(WorkoutKit.data(settings = AppSettings(onboardingCompleted = true)))
        launch(Intent().putExtra(MainActivity.EXTRA_OPEN_WORKOUT, true)) { await("workoutList") }
    }

    @Test
    fun inviteLinksReachOpenInvite() {
        for ((link, slug) in listOf("lorroto://u/alex" to "alex", "https://app.example/u/sam" to "sam")) {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))) { assertEquals(slug, it.social.state.value.pendingInvite) }
        }
    }
}
