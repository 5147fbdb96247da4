/*
 * Suspends the calling coroutine until illyOut springs to 1f through swiftSpring.
 */
package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateIllyOut(illyOut: Animatable<Float, AnimationVector1D>, k: Double) {
    // The first argument scales k by 0.55, so k = 2 gives 1.1.
    illyOut.animateTo(1f, swiftSpring(k * 0.55, 0.82))
}
