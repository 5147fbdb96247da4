/*
 * Splits heart rate into five zones as fractions of a maximum, then totals the time each run of
 * samples spends in each zone.
 */
package com.lorroto.core

object HeartRateZones {
    data class Zone(val index: Int, val lower: Int, val upper: Int)

    fun zones(maxHeartRate: Int): List<Zone> {
        /**
         * With max 200, the bounds are 0, 120, 140, 160, 180 and 2000, so zone 5 is effectively
         * open-ended.
         */
        val bounds = listOf(0.0, 0.6, 0.7, 0.8, 0.9, 10.0).map { (maxHeartRate * it).toInt() }
        return (0 until 5).map { i -> Zone(i + 1, bounds[i], bounds[i + 1]) }
    }

    fun timeInZones(samples: List<HeartRateSample>, maxHeartRate: Int): List<Double> {
        val zones = zones(maxHeartRate)
        val totals = MutableList(zones.size) { 0.0 }
        if (samples.size <= 1) return totals

        for ((sample, next) in samples.zipWithNext()) {
            // Each sample's bpm counts until the next sample, and one gap adds at most 30.
            val duration = minOf(30.0, next.offset - sample.offset)
            val index = zones.indexOfFirst { sample.bpm in it.lower until it.upper }
            if (index >= 0) totals[index] += duration
        }
        return totals
    }
}
