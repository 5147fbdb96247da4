package com.lorroto.core

import kotlin.math.max

/**
 * Active-calorie estimate for a cardio session: a fixed, low MET scaled by
 * body weight and duration (seconds), so the result stays conservative.
 */
object CalorieEstimate {
    const val DEFAULT_BODY_WEIGHT_KG = 75.0
    const val STRENGTH_MET = 4.0

    fun activeCalories(duration: Double, bodyWeightKg: Double?): Double {
        val ceilingMet = 3.0             // slow walk
        // A null weight, or one of 20 kg or less, falls back to the 75 kg default.
        val weight = bodyWeightKg?.takeIf { it > 20 } ?: 75.0
        // For example, 75 kg × 3 MET × 1800 s / 3600 = 112.5 kcal. A negative duration clamps to
        // 0.
        return max(0.0, weight * ceilingMet * duration / 3600.0)
    }
}
