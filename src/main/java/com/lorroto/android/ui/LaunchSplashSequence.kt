/*
 * Runs the launch splash as a timed sequence in which each stage starts as a child coroutine on
 * the receiver scope, and the pauses between launches set when the next stage begins, so stages
 * overlap instead of waiting for one another. All timings scale by one factor, s. With reduced
 * motion it snaps most values to their end positions instead. Either way it ends by animating fade
 * to 1 and returns that result.
 */
package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchSplashContent(
    reduceMotion: Boolean, show: Animatable<Float, AnimationVector1D>,
    illyOut: Animatable<Float, AnimationVector1D>, bX: Animatable<Float, AnimationVector1D>,
    m: SplashMetrics, gymX: Animatable<Float, AnimationVector1D>,
    haptics: HapticFeedback, fade: Animatable<Float, AnimationVector1D>,
    squash: Animatable<Float, AnimationVector1D>,
): AnimationResult<Float, AnimationVector1D> {
    if (reduceMotion) {
        // Reduced motion: jump straight to the final layout
        show.snapTo(1f); illyOut.snapTo(1f); bX.snapTo(m.bFinal)
        // The 600 delay holds the snapped layout on screen before the fade begins.
        gymX.snapTo(m.gymTouching(m.bFinal)); delay(600)
    } else {
        // s stretches every duration and pause below; for example, the first pause is 0.45 * 1.6 =
        // 0.72.
        val s = 1.6
        launch { animateShowIn(show, s) }
        pause(0.45 * s)
        launch { animateIllyOut(illyOut, s) }               // illy out
        pause(0.6 * s)
        launch { resetGymX(gymX, m, s) }                    // Gym in
        pause(0.24 * s)
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        // p is 12% of m.height and is shared by pushBX and pushGymX.
        val p = m.height * 0.120f
        val anticipate = tween<Float>(
            ms(0.1 * s), easing = EaseOut)
        // All three stages share one anticipate tween, so they start and end together.
        launch { pushBX(bX, m, p, anticipate) }
        launch { pushGymX(gymX, m, p, anticipate) }
        launch { squashIn(squash, anticipate) }
        pause(0.10 * s)
        val spring = swiftSpring(0.42 * s, 0.5)
        launch { bX.animateTo(m.bFinal, spring) }             // b springs into place
        launch { squash.animateTo(0f, spring) }               // ...pancake squashes back out
        launch {
            gymX.animateTo(
                m.gymTouching(m.bFinal) - m.height * 0.08f,
                tween(ms(s * 0.14), easing = EaseOut),
            )
        }
        pause(0.14 * s)
        launch { settleGymX(gymX, m, s) }
        pause(0.65 * s)
    }
    // Only fade is awaited here; the launched children belong to the receiver scope and are not
    // joined.
    return fade.animateTo(1f, tween(350, easing = EaseIn))
}
