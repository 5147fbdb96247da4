/*
 * Wraps the shared toggle helper as a single-argument muscle callback, bound to fixed haptics,
 * change listener and current muscle set.
 */
package com.lorroto.android.ui.home

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.lorroto.core.Muscle

internal class MuscleFilterSheetToggle(private val haptics: HapticFeedback, private val onChange: (Set<Muscle>) -> Unit, private val muscles: Set<Muscle>) : (Muscle) -> Unit {
    override fun invoke(muscle: Muscle) {
        toggle(haptics, onChange, muscles, muscle)
    }
}
