/*
 * Launches the whole app through AppJobTest's launch helper and checks the shell around the
 * screens. Covered are a fresh start leading from onboarding to home, each tab opening its screen,
 * an intent that opens the active workout, and invite links of both forms reaching the social
 * model. The launch helper takes stored data (null for none), an optional intent and a block given
 * the model. Await waits for a node matching a matcher, and select switches tabs. The splash test
 * instead renders a frame by hand on a paused clock and measures the logo's b in the captured
 * pixels.
 */
package com.lorroto.android.ui.shell

import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lorroto.android.AppJobTest
import com.lorroto.android.MainActivity
import com.lorroto.android.R
import com.lorroto.android.ui.LaunchSplash
import com.lorroto.android.ui.launchLogoHeight
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.social.social
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ShellTest : AppJobTest() {
    /**
     * No stored data, so the app starts as on a first install and shows onboarding.
     */
    @Test
    fun freshStartShowsOnboardingThenHomeWhoseTabsOpenTheirScreens() = launch(data = null) {
        compose.onNodeWithTag("onboarding").assertExists()
        compose.onNodeWithTag("onboardingSkip").performClick()
        await(hasTestTag("homeList"))
        // Signed out, the Feed tab shows its sign-in invitation.
        val feed = hasText(app.getString(R.string.train_with_friends))
        // Each tab is paired with a matcher for its screen; ending on Home checks that returning
        // to the first tab shows home again.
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSplashShiftsTheBWholeBesideTheGymPiece() {
        // Registers the bare activity with the package manager so it can be launched.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // With auto-advance off the animation moves only when the clock is advanced by hand, so
        // the frame taken is the one at a known time.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LaunchSplash {} } }
            // Idling the looper lets setContent compose its first frame before time is advanced.
            shadowOf(Looper.getMainLooper()).idle()
            // After the b's grow (0.9 s) and the shift (0.17 s), before its wink.
            compose.mainClock.advanceTimeBy(1_200)
            val shot = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
            val b = BitmapFactory.decodeResource(app.resources, R.drawable.brand_b)
            // The colour at the centre of the b drawable is the reference for finding the b on
            // screen.
            val colour = b.getPixel(b.width / 2, b.height / 2)
            // Counts every screen column holding that exact colour in any row, which is the b's
            // drawn width as long as nothing else on screen uses the colour.
            val columns = (0 until shot.width).count { x -> (0 until shot.height).any { shot.getPixel(x, it) == colour } }
            // Beside the gym piece, not half under it: the b shows its whole width.
            val height = launchLogoHeight(shot.width.toFloat(), app.resources.displayMetrics.density)
            // The expected width is the logo height times the b's width-to-height ratio, within 2
            // px; for example a height of 100 and a 50 by 80 image expect 62.5 columns, and a b
            // half hidden under the gym piece would count about half.
            assertEquals(height * b.width / b.height, columns.toFloat(), 2f)
        }
    }

    @Test
    fun inviteLinksReachOpenInvite() {
        // A custom-scheme link and a web link must each yield the username after the last path
        // segment.
        for ((link, slug) in listOf("lorroto://u/alex" to "alex", "https://app.example/u/sam" to "sam")) {
            // Each link gets a fresh launch with no data, and the username must be waiting as the
            // social model's pending invite.
            launch(null, Intent(Intent.ACTION_VIEW, Uri.parse(link))) { assertEquals(slug, it.social.state.value.pendingInvite) }
        }
    }
}
