package com.lorroto.android.ui.shell

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorroto.android.AppJobTest
import com.lorroto.android.MainActivity
import com.lorroto.android.R
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.social.social
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest : AppJobTest() {
    @Test
    fun freshStartShowsOnboardingThenHomeWhoseTabsOpenTheirScreens() = launch(data = null) {
        compose.onNodeWithTag("onboarding").assertExists()
        compose.onNodeWithTag("onboardingSkip").performClick()
        await(hasTestTag("homeList"))
        // Signed out, the Feed tab shows its sign-in invitation.
        val feed = hasText(app.getString(R.string.train_with_friends))
        for ((tab, screen) in listOf(Tab.HISTORY to hasTestTag("historySection"), Tab.FEED to feed, Tab.SETTINGS to hasTestTag("settingsList"), Tab.HOME to hasTestTag("homeList"))) {
            select(tab)
            await(screen)
        }
    }

    @Test
    fun openWorkoutIntentShowsTheActiveWorkout() =
        launch(WorkoutKit.data(settings = AppSettings(onboardingCompleted = true)), Intent().putExtra(MainActivity.EXTRA_OPEN_WORKOUT, true)) {
            await(hasTestTag("workoutList"))
        }

    @Test
    fun inviteLinksReachOpenInvite() {
        for ((link, slug) in listOf("lorroto://u/alex" to "alex", "https://app.example/u/sam" to "sam")) {
            launch(null, Intent(Intent.ACTION_VIEW, Uri.parse(link))) { assertEquals(slug, it.social.state.value.pendingInvite) }
        }
    }
}
