package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

// Shove.  B moves to bFinal + push with the impact tween.
internal suspend fun pushBX(
    bX: Animatable<Float, AnimationVector1D>,
    metrics: SplashMetrics,
    push: Float,
    impact: TweenSpec<Float>,
) {
    // Given the same push and impact as pushGymX, B and GYM move in step.
    bX.animateTo(metrics.bFinal + push, impact)
}
