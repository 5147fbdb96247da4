/*
 * Suspends until show springs to 1f, with swiftSpring given k scaled by 0.4.
 */
package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateShowIn(show: Animatable<Float, AnimationVector1D>, k: Double) {
    show.animateTo(1f, swiftSpring(k * 0.4, 0.6))
}
