/*
 * Drives squash to 1f with the caller's impact tween, suspending the coroutine until the tween
 * finishes.
 */
package com.lorroto.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun squashIn(squash: Animatable<Float, AnimationVector1D>, impact: TweenSpec<Float>) {
    squash.animateTo(1f, impact)
}
