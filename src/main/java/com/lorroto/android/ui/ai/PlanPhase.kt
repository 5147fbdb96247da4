/*
 * Closed set of plan-generation stages, so an exhaustive when must handle all four; only Preview
 * and Failed carry data.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.Routine
import com.lorroto.core.ai.AIPlan

/**
 * Phases of a generate-plan run.
 */
internal sealed interface PlanPhase {
    data object Asking : PlanPhase
    data object Planning : PlanPhase
    data class Preview(val plan: AIPlan, val routines: List<Routine>) : PlanPhase
    data class Failed(val message: String, val signIn: Boolean) : PlanPhase
}
