package com.lorroto.core

import java.time.Instant
import java.time.ZoneId

/**
 * Pure measurement trend math.
 */
object MeasurementTrend {
    /**
     * Latest value per site as of [onOrBefore]. Bounds by WHOLE DAY (end of
     * [onOrBefore]'s local date, matching [tapeDays]).
     */
    fun values(
        onOrBefore: Instant,
        measurements: List<BodyMeasurement>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<MeasurementSite, Double> {
        // The bound is exclusive at the next local midnight. So a sample taken at 20:00 still
        // counts when onOrBefore is 09:00 that same day.
        val endOfDay = onOrBefore.atZone(zone).toLocalDate().plusDays(1)
            .atStartOfDay(zone).toInstant()
        val latest = mutableMapOf<MeasurementSite, BodyMeasurement>()
        for (m in measurements) {
            if (m.date >= endOfDay) continue
            val cur = latest[m.site]
            // When two dates are equal, the later one in the list wins.
            if (cur == null || cur.date <= m.date) latest[m.site] = m
        }
        return latest.mapValues { it.value.value }
    }

    /**
     * The distinct instants (local START-OF-DAY) of the days on which a
     * CIRCUMFERENCE was measured, newest first. Weight/fat/lean/height are
     * left out.
     */
    fun tapeDays(
        measurements: List<BodyMeasurement>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Instant> =
        measurements
            .filter { it.site.isCircumference }
            .map { it.date.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant() }
            .toSet()
            .sortedDescending()

    /**
     * Growth delta: the most recent sample minus the latest sample at or
     * before [since] (the oldest sample if none is). Without [since], the
     * most recent sample minus the one before it. Null when there is no
     * distinct baseline.
     */
    fun delta(history: List<BodyMeasurement>, since: Instant?): Double? {
        val sorted = history.sortedBy { it.date }
        val latest = sorted.lastOrNull() ?: return null
        val baseline = if (since != null) {
            // If every sample is after since, the oldest one becomes the baseline.
            sorted.lastOrNull { it.date <= since } ?: sorted.first()
        } else {
            sorted.dropLast(1).lastOrNull()
        }
        // A single sample is its own baseline, so it yields null.
        if (baseline == null || baseline.id == latest.id) return null
        // Rounded to one decimal.
        val d = latest.value - baseline.value
        // For example, 40.26 − 38.0 = 2.26 gives 2.3.
        return swiftRounded(d * 10) / 10
    }
}
