package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Move GYM back to where it touches B at position 0.
internal suspend fun resetGymX(
    gymX: Animatable<Float, AnimationVector1D>,
    metrics: SplashMetrics,
    k: Double,
) {
    // EaseIn starts slowly and ends fast; the duration is k * 0.24 through ms.
    gymX.animateTo(metrics.gymTouching(0f), tween(ms(k * 0.24), easing = EaseIn))
}
