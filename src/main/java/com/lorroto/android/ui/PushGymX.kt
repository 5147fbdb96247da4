package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

// GYM follows the shoved B so the two stay touching.
internal suspend fun pushGymX(
    gymX: Animatable<Float, AnimationVector1D>,
    metrics: SplashMetrics,
    push: Float,
    impact: TweenSpec<Float>,
) {
    // Needs the same push and impact as pushBX, otherwise GYM and B separate mid-shove.
    gymX.animateTo(metrics.gymTouching(metrics.bFinal + push), impact)
}
