/*
 * Groups one day's measurements under a kind, tape or composition, chosen by whether the site is a
 * circumference.
 */
package com.lorroto.core

import java.time.LocalDate

/** A day's group of measurements of one kind. */
data class MeasurementRecord(
    val day: LocalDate,
    val kind: Kind,
    val entries: List<BodyMeasurement>,
) {
    enum class Kind(val rawValue: String) {
        TAPE("tape"), COMPOSITION("composition");

        val title: String get() = if (this == TAPE) t("Measurements") else t("Body composition")

        companion object {
            fun of(site: MeasurementSite): Kind = if (site.isCircumference) TAPE else COMPOSITION
        }
    }

    /**
     * The id joins the day and the kind's raw value, so each day has at most one id per kind.
     */
    val id: String get() = "$day-${kind.rawValue}"
}
