package com.lorroto.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.lorroto.android.ui.AppShell
import com.lorroto.android.ui.LaunchSplash
import com.lorroto.android.ui.LaunchSplashGate
import com.lorroto.android.ui.launchLogoHeight
import com.lorroto.android.ui.settings.HealthHooks
import com.lorroto.android.ui.social.SocialHooks
import com.lorroto.android.ui.workout.WorkoutActionReceiver
import com.lorroto.android.ui.workout.requestSwitch
import com.lorroto.core.AccentTheme
import com.lorroto.core.AppearanceMode
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.lorroto.core.localizedDecimal
import java.util.Locale

/**
 * App entry point: installs the splash screen, hosts the Compose shell and
 * routes launch intents.
 */
class MainActivity : ComponentActivity() {

    private val model: AppModel by viewModels()

    /**
     * Applies the app's chosen language to the base context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate().
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Held weakly so the receiver's shared field does not keep the model alive after this
        // activity is gone.
        WorkoutActionReceiver.liveModel = WeakReference(model)
        // Play the launch splash only on a fresh start, when it is enabled and
        // has not played yet.
        val playSplash = savedInstanceState == null &&
            !LaunchSplashGate.disabled &&
            !LaunchSplashGate.played
        // Without the launch splash, keep the system splash up until data or a
        // load error has arrived.
        if (!playSplash) {
            // Checked on every frame while the system splash is up, so it stays until data or a
            // load error arrives. When the launch splash plays, it covers the loading wait
            // instead.
            splashScreen.setKeepOnScreenCondition {
                model.data.value == null && model.loadError.value == null
            }
        }
        // When the launch splash will play, scale and shift the system icon
        // toward the launch logo; in every case fade the system splash out.
        splashScreen.setOnExitAnimationListener { provider ->
            val icon = runCatching { provider.iconView }.getOrNull()
            // The height check guards the division below against zero; without an icon view, only
            // the fade runs.
            if (playSplash && icon != null && icon.height > 0) {
                val targetHeight = launchLogoHeight(
                    provider.view.width.toFloat(),
                    resources.displayMetrics.density,
                )
                // Sizes the icon's glyph to 0.904 of the launch logo height, clamped to 0.2–1.0.
                // Example: a 400 px icon has a glyph of about 199 px, so a 200 px target gives 200
                // × 0.904 / 199 ≈ 0.91.
                val scale = (
                    targetHeight *
                        0.904f /
                        (icon.height * SPLASH_ICON_GLYPH_HEIGHT)
                    ).coerceIn(0.2f, 1.0f)
                // Moves the icon up by 4.4% of the target height, so a 200 px logo shifts it by
                // about 9 px, in step with the fade.
                icon.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationY(
                        targetHeight * -0.044f,
                    )
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(SPLASH_EXIT_MS)
                    .start()
            }
            // The system splash stays attached until the fade ends; removing it earlier would cut
            // the animation short.
            provider.view.animate()
                .alpha(0f)
                .setInterpolator(AccelerateInterpolator())
                .setDuration(SPLASH_EXIT_MS)
                .withEndAction { provider.remove() }
                .start()
        }

        // Draw edge-to-edge.
        enableEdgeToEdge()

        setContent {
            val isPro by model.isPro.collectAsState()
            // Appearance and accent choices apply only with Pro; otherwise use
            // system mode and the lime accent.
            val snapshot by model.data.collectAsState()
            val settings = snapshot?.settings
            val appearance = if (isPro) {
                settings?.appearance ?: AppearanceMode.SYSTEM
            } else {
                AppearanceMode.SYSTEM
            }
            val accent = if (isPro) {
                settings?.accent ?: AccentTheme.LIME
            } else {
                AccentTheme.LIME
            }
            // Pro status is exposed to the whole tree, so screens can gate features without
            // reading the model.
            CompositionLocalProvider(LocalPro provides isPro) {
                LorrotoTheme(appearance = appearance, accent = accent) {
                    // Follow the applied scheme, not the raw preference, so the
                    // system-bar content colour tracks what actually rendered.
                    val dark = LocalDarkTheme.current
                    // Transparent status bar and a translucent navigation-bar
                    // scrim, re-applied only when `dark` changes.
                    LaunchedEffect(dark) {
                        enableEdgeToEdge(
                            statusBarStyle = SystemBarStyle.auto(
                                Color.TRANSPARENT, Color.TRANSPARENT,
                            ) { dark },
                            navigationBarStyle = SystemBarStyle.auto(NAV_SCRIM_LIGHT, NAV_SCRIM_DARK) { dark },
                        )
                    }
                    // Seeded from `playSplash`; flipping it to false removes the
                    // overlay. rememberSaveable so a recreate does not replay it.
                    var launchSplashVisible by rememberSaveable { mutableStateOf(playSplash) }
                    Box {
                        AppShell(model)
                        if (launchSplashVisible) {
                            LaunchSplash {
                                // Marked as played before hiding the overlay, so another activity
                                // instance in the same process skips the splash.
                                LaunchSplashGate.played = true
                                launchSplashVisible = false
                            }
                        }
                    }
                }
            }
        }

        // Handle the launch intent only on a fresh start.
        if (savedInstanceState == null) handle(intent)
    }

    /**
     * Each new intent is routed as it arrives, with no saved-state check as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered while the activity is already running.
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refresh the Pro entitlement when the app regains focus.
        model.pro.refresh()
        // Let the health integration react to the app resuming.
        HealthHooks.appResumed(model)
    }

    /**
     * Routes a launch/re-launch intent:
     *  - open-workout, with optional finish / switch-exercise extras;
     *  - an invite deep link carrying a slug, handed to `SocialHooks.openInvite`.
     */
    private fun handle(intent: Intent?) {
        // The finish and switch extras are read only when open-workout is set; on their own, they
        // are ignored.
        if (intent?.getBooleanExtra(EXTRA_OPEN_WORKOUT, false) == true) {
            model.requestWorkout()
            if (intent.getBooleanExtra(EXTRA_FINISH_WORKOUT, false)) {
                model.requestWorkoutFinish()
            }
            // "Switch exercise": once data has loaded, open the switch for the
            // active workout's current block.
            if (intent.getBooleanExtra(EXTRA_SWITCH_EXERCISE, false)) {
                lifecycleScope.launch {
                    // Suspends until the first non-null data arrives and is cancelled with the
                    // lifecycle. With no active workout, no switch is requested.
                    val live = model.data.filterNotNull().first().active
                    if (live != null) requestSwitch(model, live.currentBlockId)
                }
            }
        }

        // Invite deep link: `lorroto://u/<slug>` or `https://app.example/u/<slug>`.
        val slug = intent?.data?.let { uri ->
            when {
                uri.scheme == "lorroto" && uri.host == "u" -> uri.pathSegments.firstOrNull()
                // For https, the path must start with "u", and the slug is the second segment. For
                // the custom scheme, "u" is the host, so the slug is the first segment. Any later
                // segments are ignored.
                uri.scheme == "https" && uri.host == "app.example" ->
                    uri.pathSegments.firstOrNull()?.takeIf { it == "u" }
                        ?.let { uri.pathSegments.getOrNull(1) }
                else -> null
            }
        }
        // A missing, empty or blank slug opens nothing.
        if (!slug.isNullOrBlank()) SocialHooks.openInvite(model, slug)
    }

    companion object {
        const val EXTRA_OPEN_WORKOUT = "com.lorroto.android.OPEN_WORKOUT"
        // Set alongside EXTRA_OPEN_WORKOUT to also request finishing the workout.
        const val EXTRA_FINISH_WORKOUT = "com.lorroto.android.FINISH_WORKOUT"
        // Set alongside EXTRA_OPEN_WORKOUT to open the exercise switch via handle().
        const val EXTRA_SWITCH_EXERCISE = "com.lorroto.android.SWITCH_EXERCISE"

        // Navigation-bar scrim colours for light and dark themes.
        private val NAV_SCRIM_LIGHT = Color.argb(230, 255, 255, 255) // ~0.9 alpha
        private val NAV_SCRIM_DARK = Color.argb(128, 27, 27, 27)     // ~0.5 alpha

        // Duration of the splash exit animation.
        private const val SPLASH_EXIT_MS = 260L

        // Share of the splash icon's height taken by its glyph.
        private const val SPLASH_ICON_GLYPH_HEIGHT = 0.49763998f
    }
}

/**
 * Locale.US keeps '.' so trimming works before localizing: 2.50 becomes 2.5, and 3.00 becomes 3.
 */
internal fun number(value: Double): String = String.format(Locale.US, "%.2f", value)
    .trimEnd('0')
    .trimEnd('.')
    .localizedDecimal()

internal fun duration(seconds: Long): String = seconds.coerceAtLeast(0).let { total ->
    val hours = total / 3_600
    val minutes = (total % 3_600) / 60
    val rest = total % 60
    if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest)
    else "%d:%02d".format(minutes, rest)
}
