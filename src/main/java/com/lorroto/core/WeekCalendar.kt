/*
 * Converts instants to local dates in the held zone and back, so day and week boundaries, offsets
 * and counts follow local calendar rules, including daylight-saving shifts.
 */
package com.lorroto.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** Calendar-correct date math in an explicit, injected time zone (never implicit). */
data class WeekCalendar(
    val zone: ZoneId,
    val firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY,
) {
    fun startOfDay(instant: Instant): Instant =
        instant.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()

    /**
     * previousOrSame keeps the date when it already falls on firstDayOfWeek, so with MONDAY a
     * Wednesday gives that week's Monday at local start of day.
     */
    fun weekStart(instant: Instant): Instant =
        instant.atZone(zone)
            .toLocalDate()
            .with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
            .atStartOfDay(zone).toInstant()

    fun addingWeeks(weeks: Long, instant: Instant): Instant =
        instant.atZone(zone).plusWeeks(weeks).toInstant()

    fun addingDays(days: Long, instant: Instant): Instant =
        instant.atZone(zone).plusDays(days).toInstant()

    fun isSameDay(a: Instant, b: Instant): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    /**
     * Counts whole weeks only: six days apart gives 0, and the result is negative when to precedes
     * from.
     */
    fun weeksBetween(from: Instant, to: Instant): Long =
        ChronoUnit.WEEKS.between(from.atZone(zone), to.atZone(zone))

    fun daysBetween(from: Instant, to: Instant): Long =
        ChronoUnit.DAYS.between(from.atZone(zone), to.atZone(zone))

    companion object {
        fun system(): WeekCalendar = WeekCalendar(ZoneId.systemDefault())
    }
}
