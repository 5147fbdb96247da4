package com.lorroto.core

import java.time.Instant

/** Stats time range; the free ranges cover up to the last 2 months. */
enum class StatsRange(val rawValue: String) {
    WEEKS4("weeks4"),
    MONTHS2("months2"),
    MONTHS3("months3"),
    YEAR1("year1"),
    ALL("all"),
    ;

    val id: String get() = rawValue

    val title: String
        get() = when (this) {
            WEEKS4 -> t("4W")
            MONTHS2 -> t("2M")
            MONTHS3 -> t("3M")
            YEAR1 -> t("1Y")
            ALL -> t("All")
        }

    val longTitle: String
        get() = when (this) {
            WEEKS4 -> t("Last 4 weeks")
            MONTHS2 -> t("Last 2 months")
            MONTHS3 -> t("Last 3 months")
            YEAR1 -> t("Last year")
            ALL -> t("All time")
        }

    /**
     * Keep this in step with the class doc. Only the two shortest ranges are free.
     */
    val isFree: Boolean get() = this == WEEKS4 || this == MONTHS2

    /** Start of the range: the start of the current week moved back by a number of weeks;
     *  `null` = no bound. */
    fun start(now: Instant, calendar: WeekCalendar): Instant? {
        val current = calendar.weekStart(now)
        val weekCount = when (this) {
            // The current week is counted too, so 3 earlier weeks make 4 in total. Likewise 8
            // gives 9 weeks, 12 gives 13 and 51 gives 52.
            WEEKS4 -> 3L
            MONTHS2 -> 8L
            MONTHS3 -> 12L
            YEAR1 -> 51L
            ALL -> return null
        }
        return calendar.addingWeeks(-weekCount, current)
    }

    companion object {
        /**
         * An unknown or empty value gives null rather than a default range.
         */
        fun fromRawValue(value: String): StatsRange? = entries.firstOrNull { it.rawValue == value }
    }
}
