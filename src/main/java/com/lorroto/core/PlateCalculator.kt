package com.lorroto.core

// How many plates to load on each side of the bar to reach a target load.
// With side = (total − bar) / 2, it greedy-fills the side with the largest
// available plate that still fits, and reports any remainder (rounded to
// two decimals) the available plates couldn't hit exactly.
object PlateCalculator {

    data class Breakdown(val plates: List<Double>, val remainder: Double)

    fun platesPerSide(
        total: Double,
        barWeight: Double,
        available: List<Double> = WeightEntrySettings.DEFAULT.availablePlates,
    ): Breakdown {
        val side = (total - barWeight) / 2.0
        /**
         * Totals at or below the bar weight load nothing and report a zero remainder.
         */
        if (side <= 0.0) return Breakdown(emptyList(), 0.0)

        val plates = mutableListOf<Double>()
        var remaining = side

        for (w in available.sortedDescending()) {
            // The 0.0001 slack lets a plate still fit when repeated float subtraction leaves the
            // side a hair short.
            while (remaining >= w - 0.0001) {
                plates.add(w)
                remaining -= w
            }
        }

        return Breakdown(
            plates = plates,
            remainder = ((remaining * 100.0).swiftRounded() / 100.0),
        )
    }

}
