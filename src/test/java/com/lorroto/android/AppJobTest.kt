package com.lorroto.android

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.ui.LaunchSplashGate
import com.lorroto.android.ui.Tab
import com.lorroto.core.AppSettings
import com.lorroto.core.StoredData
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Runs the app from its start, as the job tests do: MainActivity under Robolectric, the stand-ins on loopback. */
abstract class AppJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        LaunchSplashGate.disabled = true
        // Robolectric gives each test a new Application, but lifecycle keeps the first one in its
        // shared AndroidViewModelFactory; drop it so MainActivity's AppModel gets this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StartApp.useStubs()
    }

    @After
    fun playSplashAgain() {
        LaunchSplashGate.disabled = false
    }

    /** Stores [data] (past onboarding unless told; null stores nothing), launches MainActivity with [intent], runs [test] on its model. */
    fun launch(
        data: StoredData? = StoredData(settings = AppSettings(onboardingCompleted = true)),
        intent: Intent = Intent(),
        test: (AppModel) -> Unit,
    ) {
        data?.let { LorrotoStore(app.filesDir).save(it) }
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
            .use { test(StartApp.awaitStart(compose, it)) }
    }

    /** Waits until a node matching [node] is on the screen, running the main looper that work on other threads posts to. */
    fun await(node: SemanticsMatcher, millis: Long = 10_000) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [holds], running the main looper that the app's saves post back to (waitUntil alone does not). */
    fun until(holds: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); holds() }

    /** Opens [tab] from the bottom bar. */
    fun select(tab: Tab) {
        compose.onNode(hasText(app.getString(tab.title)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }
}
