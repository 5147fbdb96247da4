package com.lorroto.android.ui.history

import android.text.format.DateFormat
import android.text.format.DateUtils

import com.lorroto.android.AppText
import com.lorroto.android.R

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date formatting for the History tab. All strings come out in the device's chosen language AND its
 * 24-hour / 12-hour clock preference: patterns are built from a "skeleton" (e.g. `dMMMyyyy`, `jmm`) via
 * `DateFormat.getBestDateTimePattern`, so Android picks the right field order, separators, day/month
 * order and AM/PM-ness for each locale. Relative days ("Today", "Yesterday") go through String
 * resources; "n minutes ago" uses the platform's [DateUtils.getRelativeTimeSpanString].
 */
internal object Dates {

    /**
     * Locale.getDefault() is read on every call, so a language change made while the app runs
     * shows up in the next string; the same locale picks both the field order and the month and
     * weekday names.
     */
    private fun pattern(skeleton: String): DateTimeFormatter =
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton),
            Locale.getDefault(),
        )

    /** "Today" / "Yesterday" in the device language, otherwise e.g. "Wednesday, 11 Mar". */
    fun relativeDay(instant: Instant, now: Instant = Instant.now()): String {
        // Both instants go through the same zone() before comparing, so these are calendar days
        // there, not 24-hour spans: 23:50 yesterday and 00:10 today are twenty minutes apart yet
        // give "Yesterday".
        val day = instant.atZone(zone()).toLocalDate()
        val today = now.atZone(zone()).toLocalDate()
        return when (day) {
            today -> AppText.string(R.string.today)
            // Future days and days two or more back both fall through to the weekday pattern.
            today.minusDays(1) -> AppText.string(R.string.yesterday)
            else -> pattern("EEEEdMMM").format(day)
        }
    }

    /** e.g. "March 2026" (the device's month order). */
    fun month(month: YearMonth): String = pattern("MMMMyyyy").format(month.atDay(1))

    /** e.g. "Wednesday, 11 March 2026, 7:35 pm" */
    fun full(instant: Instant): String = pattern("EEEEdMMMMyyyyjmm").format(instant.atZone(zone()))

    /** e.g. "11 Mar 2026" */
    fun medium(day: LocalDate): String = pattern("dMMMyyyy").format(day)
    /**
     * The day is taken in zone(), so an instant near midnight can land on a different date than it
     * has in UTC.
     */
    fun medium(instant: Instant): String = medium(instant.atZone(zone()).toLocalDate())

    /** e.g. "11 March 2026" */
    fun long(day: LocalDate): String = pattern("dMMMMyyyy").format(day)

    /** e.g. "Wed, 11 Mar 2026" */
    fun weekdayMedium(instant: Instant): String = pattern("EEEdMMMyyyy").format(instant.atZone(zone()))

    /** e.g. "11 Mar" */
    fun dayMonth(instant: Instant): String = pattern("dMMM").format(instant.atZone(zone()))

    /** A chart tick label — same as [dayMonth]. */
    fun axis(instant: Instant): String = pattern("dMMM").format(instant.atZone(zone()))

    /** e.g. "7:35 pm" / "19:35" depending on the preference. */
    fun time(instant: Instant): String = pattern("jmm").format(instant.atZone(zone()))

    /**
     * A localized relative phrase ("9 minutes ago", "an hour ago", "yesterday", "in 3 days") via the
     * platform's formatter, with the first letter lowercased.
     */
    fun relative(instant: Instant, now: Instant = Instant.now()): String =
        DateUtils.getRelativeTimeSpanString(
            instant.toEpochMilli(),
            now.toEpochMilli(),
            DateUtils.MINUTE_IN_MILLIS,
        ).toString().replaceFirstChar { it.lowercase(Locale.getDefault()) }
}
