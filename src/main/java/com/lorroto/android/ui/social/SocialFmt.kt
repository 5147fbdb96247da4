package com.lorroto.android.ui.social

import android.text.format.DateFormat
import android.text.format.DateUtils
import com.lorroto.android.AppText
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.core.DurationFormat
import com.lorroto.core.HistoryFormat
import com.lorroto.core.WeightUnit
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * UI helpers for the Social tab: relative dates, social pluralisation, and value formatting
 */
object SocialFmt {
    /** "Trained today", "Trained yesterday", or "Trained X days ago". */
    fun lastTrained(date: Instant?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        if (date == null) return AppText.string(R.string.no_workouts_yet)
        // Counts calendar days in the zone, not 24-hour spans: 23:50 yesterday to 00:10 now gives
        // 1.
        val days = ChronoUnit.DAYS.between(date.atZone(zone).toLocalDate(), now.atZone(zone).toLocalDate())
        return when {
            // Also catches future dates, where days is negative.
            days < 1 -> AppText.string(R.string.trained_today)
            days == 1L -> AppText.string(R.string.trained_yesterday)
            else -> AppText.plural(R.plurals.last_trained_x_days_ago, days.toInt(), days.toInt())
        }
    }

    /** "Fred, Wilma +4" from display names - first word only, "+N" overflow. */
    fun names(users: List<SocialUser>, limit: Int = 2): String {
        // Splitting on single spaces can give empty tokens, so " Fred Flint" yields "Fred"; an
        // all-space name falls back to the full name.
        val names = users.take(limit).map { it.displayName.split(' ').firstOrNull(String::isNotEmpty) ?: it.displayName }
        // For example, six users with limit 2 gives two names and " +4".
        val overflow = users.size - names.size
        return names.joinToString(AppText.string(R.string.list_separator)) + if (overflow > 0) " +$overflow" else ""
    }

    /** A short relative timestamp ("5 min. ago", "Yesterday"). */
    fun relative(date: Instant, now: Instant = Instant.now()): String =
        DateUtils.getRelativeTimeSpanString(date.toEpochMilli(), now.toEpochMilli(), DateUtils.MINUTE_IN_MILLIS).toString()

    /** Full weekday, day, month and time in the locale's preferred order. */
    fun dateTime(date: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEdMMMMjmm"),
            Locale.getDefault(),
        ).format(date.atZone(zone))

    /** "Today" / "Yesterday" / the weekday and date it happened. */
    fun relativeDay(date: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val day = date.atZone(zone).toLocalDate()
        // Reads the real clock and cannot be injected, unlike lastTrained.
        val today = LocalDate.now(zone)
        return when {
            day == today -> AppText.string(R.string.today)
            day == today.minusDays(1) -> AppText.string(R.string.yesterday)
            else -> DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEdMMM"),
                Locale.getDefault(),
            ).format(day)
        }
    }

    /** Seconds in the shared short duration form of [HistoryFormat]. */
    fun shortDuration(seconds: Double): String = HistoryFormat.shortDuration(seconds)

    /** Seconds, rounded, delegated to the app's duration format. */
    fun duration(seconds: Double): String = com.lorroto.android.duration(Math.round(seconds))

    fun weight(value: String, unit: WeightUnit): String = WorkoutFormat.weight(value, unit)

    fun volume(kg: Double, unit: WeightUnit): String = WorkoutFormat.volume(kg, unit)

    /** A summarised set as plain text: its duration, its reps, or weight × reps. */
    fun setValues(set: WorkoutSnapshot.SetSummary, unit: WeightUnit): String = when {
        // A duration shows only when reps are absent; a set with both uses the reps and weight
        // path.
        set.duration != null && set.reps == null -> DurationFormat.short(set.duration!!)
        else -> {
            val reps = set.reps?.let { AppText.plural(R.plurals.n_reps, it, it) } ?: ""
            // A zero or missing weight falls back to the reps text, which is empty if reps is null
            // too.
            set.weight?.takeIf { it != 0.0 }?.let { w ->
                weight(number(unit.fromKg(w)), unit) + " × " + (set.reps ?: 0)
            } ?: reps
        }
    }
}
