package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Settle.  The spring carries gymX to the rest position touching B at bFinal.
internal suspend fun settleGymX(
    gymX: Animatable<Float, AnimationVector1D>,
    metrics: SplashMetrics,
    k: Double,
) {
    // The target comes from bFinal, not B's live position, so GYM touches B only once B rests
    // there.
    gymX.animateTo(metrics.gymTouching(metrics.bFinal), swiftSpring(k * 0.30, 0.9))
}
