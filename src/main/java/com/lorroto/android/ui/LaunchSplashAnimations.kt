/*
 * Plays the launch splash animations and invokes a completion callback only once they have all
 * finished.
 */
package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs the splash animations to completion, then reports that the splash is done. */
internal suspend fun CoroutineScope.runLaunchSplashAnimations(
  reduceMotion: Boolean,
  show: Animatable<Float, AnimationVector1D>,
  illyOut: Animatable<Float, AnimationVector1D>,
  bX: Animatable<Float, AnimationVector1D>,
  m: SplashMetrics,
  gymX: Animatable<Float, AnimationVector1D>,
  haptics: HapticFeedback,
  fade: Animatable<Float, AnimationVector1D>,
  squash: Animatable<Float, AnimationVector1D>,
  finished: State<() -> Unit>,
) {
  // coroutineScope returns only after every coroutine started inside its block has finished, so
  // the callback below waits for all of the animations.
  coroutineScope {
    launchSplashContent(reduceMotion, show, illyOut, bX, m, gymX, haptics, fade, squash)
  }
  // The State is read at this point, so the callback it holds now is the one invoked; cancellation
  // or an exception above skips it.
  finished.value()
}
