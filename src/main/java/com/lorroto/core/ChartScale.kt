package com.lorroto.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Pure scale math for the charts + a shared finger-hit-test index. UI draws;
 * THIS decides where data lands.
 */
object ChartScale {

    data class Axis(val min: Double, val max: Double, val ticks: List<Double>) {
        val span: Double get() = max - min
        /**
         * A zero or negative span places every value at the centre.
         */
        fun fraction(value: Double): Double =
            if (span <= 0) 0.5 else (value - min) / span
    }

    /**
     * Axis stops for [values]. [includeZero] keeps zero inside the range.
     * Flat constant series are padded by 5% of their value (at least 0.5)
     * on each side so the line sits mid-chart instead of hugging the rail.
     */
    fun axis(values: List<Double>, includeZero: Boolean, ticks: Int = 4): Axis {
        // Drop non-finite inputs so a bad series can't break the tick math.
        val finite = values.filter { it.isFinite() }
        var low = finite.minOrNull() ?: 0.0
        var high = finite.maxOrNull() ?: 0.0
        if (includeZero) {
            low = minOf(0.0, low)
            high = maxOf(0.0, high)
        }
        // A flat series pins at 0..1 when it is all zero with includeZero. Otherwise it is padded,
        // so a constant 20 gives 19..21 before rounding to nice steps.
        if (high - low < 1e-9) {
            if (includeZero && high == 0.0) {
                high = 1.0
            } else {
                val pad = maxOf(abs(high) * 0.05, 0.5)
                low -= pad
                high += pad
                if (includeZero) low = minOf(0.0, low)
            }
        }
        // A ticks value of zero or less is treated as 1, which avoids dividing by zero.
        val step = niceStep((high - low) / maxOf(1, ticks))
        // The 1e-9 guards below survive powers-of-ten scaling and float
        // rounding without drifting a real tick.
        val niceMin = floor(low / step + 1e-9) * step
        val niceMax = ceil(high / step - 1e-9) * step
        // For example, values 0..9 with 4 ticks give a raw step of 2.25, a nice step of 2.5, and
        // an axis of 0..10 with 5 ticks.
        val count = ((niceMax - niceMin) / step + 1e-9).toInt() + 1
        return Axis(clean(niceMin), clean(niceMax), (0 until count).map { clean(niceMin + it * step) })
    }

    /** Raw span → nice step from the 1/2/2.5/5/10 ladder. */
    fun niceStep(raw: Double): Double {
        if (raw <= 0 || !raw.isFinite()) return 1.0
        // For example, raw 0.37 gives magnitude 0.1 and relative 3.7, which rounds up to a step of
        // 0.5.
        val magnitude = 10.0.pow(floor(log10(raw)))
        val relative = raw / magnitude
        val nice = when {
            relative <= 1 -> 1.0
            relative <= 2 -> 2.0
            relative <= 2.5 -> 2.5
            relative <= 5 -> 5.0
            else -> 10.0
        }
        return nice * magnitude
    }

    /** 1e-6 snap so ticks show 22.5 not 22.499999999999996 (data untouched). */
    private fun clean(v: Double): Double = (v * 1e6).swiftRounded() / 1e6

    /** Sparkline points: x spread over 0..1, y normalized to the series' own range and flipped. */
    fun sparkline(values: List<Double>): List<Pair<Double, Double>> {
        if (values.isEmpty()) return emptyList()
        val low = values.min()
        // The 1e-4 floor avoids dividing by zero, so a flat series draws at y = 1. A single point
        // sits at x = 0.
        val span = maxOf(1e-4, values.max() - low)
        return values.mapIndexed { i, v ->
            Pair(i.toDouble() / maxOf(1, values.size - 1), 1.0 - (v - low) / span)
        }
    }

    /**
     * Label stride for an axis with [count] entries so AT MOST
     * [maxLabels] (≥ 1) render; returns ≥ 1.
     */
    fun labelStride(count: Int, maxLabels: Int): Int =
        maxOf(1, ceil(count.toDouble() / maxOf(1, maxLabels)).toInt())

    /** Nearest entry to [x], or null for no samples. Ties → earlier index. */
    fun nearestIndex(positions: List<Float>, x: Float): Int? {
        if (positions.isEmpty()) return null
        var best = 0
        for (i in positions.indices) {
            // The strict comparison keeps the earlier index on ties.
            if (abs(positions[i] - x) < abs(positions[best] - x)) {
                best = i
            }
        }
        return best
    }

    /** The interval SLOT under [x] in a plot span [0, width] split into
     *  [count] equal slots (the interval bar chart's hit-test). Clamps
     *  x < 0 → 0, x > width → count-1; null iff count ≤ 0 or width ≤ 0. */
    fun slot(x: Float, width: Float, count: Int): Int? {
        if (count <= 0 || width <= 0f) return null
        // x equal to width computes slot count, which is clamped to the last slot.
        return (x / width * count).toInt().coerceIn(0, count - 1)
    }
}
