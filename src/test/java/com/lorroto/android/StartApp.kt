package com.lorroto.android

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.ui.LaunchSplashGate
import com.lorroto.android.ui.ai.AICoachTestHooks
import com.lorroto.android.ui.social.SocialTestHooks
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AIStub
import stubs.ReleaseStub
import stubs.SocialStub

/**
 * The start: launches MainActivity under Robolectric with the loopback stand-ins of `stubs/`, prints
 * the screen's text (the Compose semantics tree) and writes a PNG screenshot. A no-op unless
 * `-Dstart=true`:
 *
 *     mvn -q test -Dtest=StartApp -Dstart=true [-Dstart.intent=lorroto://u/alex]
 *         [-Dstart.extras=OPEN_WORKOUT,FINISH_WORKOUT,SWITCH_EXERCISE] [-Dstart.png=target/start.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        assumeTrue(System.getProperty("start") == "true")
        useStubs()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("start.intent")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("start.extras")?.split(',')?.filter { it.isNotBlank() }
            ?.forEach { intent.putExtra("com.lorroto.android.${it.trim()}", true) }
        ActivityScenario.launch<MainActivity>(intent).use {
            awaitStart(compose, it)
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
            png.parentFile.mkdirs()
            png.outputStream().use { out ->
                compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("Screenshot: $png")
        }
    }

    companion object {
        /** Starts the loopback stand-ins and points the app's base-URL settings at them. */
        fun useStubs() {
            AppUpdateTestHooks.releaseUrl = ReleaseStub.install()
            AICoachTestHooks.baseUrl = AIStub.install()
            SocialTestHooks.baseUrl = SocialStub.install()
        }

        /** The activity's model, once its data (or its load error) is in and the launch splash is over. */
        fun awaitStart(compose: ComposeTestRule, scenario: ActivityScenario<MainActivity>): AppModel {
            lateinit var model: AppModel
            scenario.onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
            compose.waitUntil(30_000) {
                // The load resumes on the main looper, which waitUntil alone does not run.
                shadowOf(Looper.getMainLooper()).idle()
                (model.data.value != null || model.loadError.value != null) &&
                    (LaunchSplashGate.played || LaunchSplashGate.disabled)
            }
            compose.waitForIdle()
            return model
        }
    }
}
