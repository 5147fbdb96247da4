package com.lorroto.core

import java.time.Instant
import java.time.ZoneId

/**
 * The period over which a body measurement's change is computed from its series.
 * `ALL_TIME` is Pro; the other two are free.
 */
enum class BodyTrendRange(val rawValue: String) {
    SINCE_LAST("Since last"),
    MONTHS2("2 months"),
    ALL_TIME("All time");

    fun getTitle(): String = when (this) {
        SINCE_LAST -> t("Since last")
        MONTHS2 -> t("2 months")
        ALL_TIME -> t("All time")
    }

    /**
     * Only ALL_TIME needs Pro; both other ranges are free.
     */
    val isFree: Boolean get() = this != ALL_TIME

    /**
     * The point the change is measured from, or null for `SINCE_LAST`.
     * Free → [FreeTier.historyStart]; all-time → the beginning of time.
     */
    fun reference(now: Instant, zone: ZoneId): Instant? = when (this) {
        // No fixed start point for this range.
        SINCE_LAST -> null
        MONTHS2 -> FreeTier.historyStart(now, zone)
        // Every stored date falls after Instant.MIN, so all-time change spans the whole series.
        ALL_TIME -> Instant.MIN
    }

    /** The signed change over this range from [history], or null. */
    fun delta(history: List<BodyMeasurement>, now: Instant, zone: ZoneId): Double? =
        MeasurementTrend.delta(history, reference(now, zone))
}
