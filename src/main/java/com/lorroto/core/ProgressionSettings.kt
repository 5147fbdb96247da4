package com.lorroto.core

import kotlinx.serialization.Serializable

/**
 * Global progression settings the user sets once in Settings. Only the prefill trigger depends
 * on [mode].
 *
 * [steps] maps a [LoadKind.rawValue] to the step size in kg. A kind without an entry falls back
 * to [defaultStep].
 *
 * [stallSessions] is the plateau threshold, picked from [stallChoices].
 */
@Serializable
data class ProgressionSettings(
    val mode: ProgressionMode = ProgressionMode.PREFILL,
    val steps: Map<String, Double> = emptyMap(),
    val easeBackIn: Boolean = true,
    val stallSessions: Int = 3,
) {
    /**
     * A saved step wins for every display unit; the unit only shapes the fallback.
     */
    fun step(kind: LoadKind, unit: WeightUnit): Double =
        steps[kind.rawValue] ?: defaultStep(kind, unit)

    companion object {
        val DEFAULT = ProgressionSettings()

        /** The load kinds that get an increment setting by default. */
        val steppedKinds: List<LoadKind> = listOf(
            LoadKind.BARBELL, LoadKind.DUMBBELL, LoadKind.STACK, LoadKind.PLATE_LOADED, LoadKind.BODYWEIGHT,
        )

        /** Default step in kg for a load kind, based on the display unit. */
        fun defaultStep(kind: LoadKind, unit: WeightUnit): Double = when (unit) {
            WeightUnit.KG -> when (kind) {
                LoadKind.BARBELL, LoadKind.BODYWEIGHT -> 2.5
                LoadKind.DUMBBELL -> 2.0
                else -> 5.0
            }
            WeightUnit.LB -> when (kind) {
                // Pound defaults are whole-pound amounts passed through toKg, so this branch also
                // returns kg like the KG branch.
                LoadKind.BARBELL, LoadKind.BODYWEIGHT, LoadKind.DUMBBELL -> unit.toKg(5.0)
                else -> unit.toKg(10.0)
            }
        }

        /** Quick-pick step values in [unit]. */
        fun choices(unit: WeightUnit): List<Double> = when (unit) {
            // These values are in the display unit, not the kg stored in steps.
            WeightUnit.KG -> listOf(1.0, 1.25, 2.0, 2.5, 5.0, 10.0)
            WeightUnit.LB -> listOf(2.5, 5.0, 10.0, 20.0)
        }

        /** The plateau thresholds the user can pick for [stallSessions]. */
        val stallChoices: List<Int> = (1..5).toList()
    }
}
