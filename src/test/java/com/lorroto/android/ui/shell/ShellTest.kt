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
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lorroto.android.AppModel
import com.lorroto.android.MainActivity
import com.lorroto.android.R
import com.lorroto.android.StartApp
import com.lorroto.android.ui.LaunchSplashGate
import com.lorroto.android.ui.Tab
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
        // Robolectric gives each test a new Application, but lifecycle keeps the first one in its
        // shared AndroidViewModelFactory; drop it so MainActivity's AppModel gets this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StartApp.useStubs()
    }

    @After
    fun tearDown() {
        LaunchSplashGate.disabled = false
    }

    private fun launch(intent: Intent = Intent(), test: (AppModel) -> Unit) =
        ActivityScenario.launch<MainActivity>(intent.setClass(WorkoutKit.app, MainActivity::class.java))
            .use { test(StartApp.awaitStart(compose, it)) }

    private fun await(node: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun freshStartShowsOnboardingThenHomeWhoseTabsOpenTheirScreens() = launch {
        compose.onNodeWithTag("onboarding").assertExists()
        compose.onNodeWithTag("onboardingSkip").performClick()
        await(hasTestTag("homeList"))
        // Signed out, the Feed tab shows its sign-in invitation.
        val feed = hasText(WorkoutKit.app.getString(R.string.train_with_friends))
        for ((tab, screen) in listOf(Tab.HISTORY to hasTestTag("historySection"), Tab.FEED to feed, Tab.SETTINGS to hasTestTag("settingsList"), Tab.HOME to hasTestTag("homeList"))) {
            compose.onNode(hasText(WorkoutKit.app.getString(tab.title)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            await(screen)
        }
    }

    @Test
    fun openWorkoutIntentShowsTheActiveWorkout() {
        WorkoutKit.store().save(WorkoutKit.data(settings = AppSettings(onboardingCompleted = true)))
        launch(Intent().putExtra(MainActivity.EXTRA_OPEN_WORKOUT, true)) { await(hasTestTag("workoutList")) }
    }

    @Test
    fun inviteLinksReachOpenInvite() {
        for ((link, slug) in listOf("lorroto://u/alex" to "alex", "https://app.example/u/sam" to "sam")) {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))) { assertEquals(slug, it.social.state.value.pendingInvite) }
        }
    }
}
