/*
 * Click handler that sets the shared selected-muscle state to this muscle, which pills and
 * exercise cards read.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableState
import com.lorroto.core.Muscle

internal class SelectMuscleAction(
    private val muscle: Muscle,
    private val selectedDelegate: MutableState<Muscle?>,
) : () -> Unit {
    override fun invoke() {
        selectedDelegate.value = muscle
    }
}
