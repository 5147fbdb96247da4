/*
 * Converts body measurements to and from CSV, with a date column and one column per measurement
 * site. parse reads rows from CSV.records and collects metric columns first. It then converts
 * imperial aliases, but only for a site and date that have no metric value yet. csv groups
 * measurements by local day and writes one row per day. fresh removes imported entries whose site
 * already has a measurement on the same local day.
 */
package com.lorroto.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Import/export of body measurements as CSV; exports metric columns. */
object MeasurementCSV {
    val columns: List<Pair<String, MeasurementSite>> = listOf(
        "weight_kg" to MeasurementSite.WEIGHT,
        "fat_percent" to MeasurementSite.BODY_FAT,
        "neck_cm" to MeasurementSite.NECK,
        "shoulder_cm" to MeasurementSite.SHOULDERS,
        "chest_cm" to MeasurementSite.CHEST,
        "left_bicep_cm" to MeasurementSite.BICEPS_LEFT,
        "right_bicep_cm" to MeasurementSite.BICEPS_RIGHT,
        "left_forearm_cm" to MeasurementSite.FOREARM_LEFT,
        "right_forearm_cm" to MeasurementSite.FOREARM_RIGHT,
        "abdomen_cm" to MeasurementSite.ABDOMEN,
        "waist_cm" to MeasurementSite.WAIST,
        "hips_cm" to MeasurementSite.HIPS,
        "left_thigh_cm" to MeasurementSite.THIGH_LEFT,
        "right_thigh_cm" to MeasurementSite.THIGH_RIGHT,
        "left_calf_cm" to MeasurementSite.CALF_LEFT,
        "right_calf_cm" to MeasurementSite.CALF_RIGHT,
    )

    /** Accepted imperial aliases: column -> (site, metric factor). */
    internal val imperial: Map<String, Pair<MeasurementSite, Double>> = buildMap {
        // Converts pounds to kilograms.
        put("weight_lbs", MeasurementSite.WEIGHT to 0.45359237)
        for ((header, site) in columns) {
            // Each "_cm" column gets an "_in" alias, so "neck_cm" yields "neck_in" with factor
            // 2.54; fat_percent gets no alias.
            if (header.endsWith("_cm")) {
                put(header.dropLast(3) + "_in", site to 2.54)
            }
        }
    }

    val dateFormats = listOf("d MMM yyyy, HH:mm", "d MMM yyyy, H:mm", "d MMM yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")

    /**
     * True only when "date" is present along with at least one metric or imperial column.
     */
    fun recognizes(header: List<String>): Boolean =
        "date" in header && header.any { it in columns.map { c -> c.first } || it in imperial }

    fun parse(text: String, zone: ZoneId = ZoneId.systemDefault()): List<BodyMeasurement> {
        val out = mutableListOf<BodyMeasurement>()
        for (row in CSV.records(text)) {
            // Rows without a parseable date are skipped entirely.
            val date = WorkoutImporter.date(row["date"], dateFormats, zone) ?: continue
            for ((header, site) in columns) {
                val v = WorkoutImporter.number(row[header]) ?: continue
                // Zero or negative values count as absent.
                if (v > 0) out += BodyMeasurement(site = site, value = v, date = date, source = MeasurementSource.IMPORTED)
            }
            for ((header, entry) in imperial) {
                val (site, factor) = entry
                if (row[header] == null) continue
                val v = WorkoutImporter.number(row[header]) ?: continue
                // A metric value already collected for the same site and instant wins over its
                // imperial alias.
                if (v <= 0 || out.any { it.site == site && it.date == date }) continue
                out += BodyMeasurement(
                    site = site,
                    value = swiftRounded(v * factor * 10) / 10,
                    date = date,
                    source = MeasurementSource.IMPORTED,
                )
            }
        }
        return out.sortedBy { it.date }
    }

    fun csv(measurements: List<BodyMeasurement>, zone: ZoneId = ZoneId.systemDefault()): String {
        val fmt = DateTimeFormatter.ofPattern("d MMM uuuu, HH:mm", Locale.US).withZone(zone)
        val byDay = linkedMapOf<Instant, MutableList<BodyMeasurement>>()
        for (m in measurements) {
            // The key is the start of the measurement's local day in the zone, so all entries from
            // one day share a row.
            val day = m.date.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()
            byDay.getOrPut(day) { mutableListOf() }.add(m)
        }
        val header = CSV.line(listOf("date") + columns.map { it.first })
        val lines = mutableListOf(header)
        // Newest day first.
        for (day in byDay.keys.sortedDescending()) {
            // Sorting ascending before associate lets later entries overwrite earlier ones, so
            // each site keeps the day's latest value.
            val latest = byDay[day].orEmpty().sortedBy { it.date }.associate { it.site to it.value }
            // The row's timestamp is the earliest measurement of that day.
            val epoch = byDay[day].orEmpty().minOfOrNull { it.date } ?: day
            val cells = listOf(fmt.format(epoch)) + columns.map { WorkoutCSVExporter.number(latest[it.second]) }
            lines += CSV.line(cells)
        }
        return lines.joinToString("\n") + "\n"
    }

    fun fresh(
        imported: List<BodyMeasurement>,
        existing: List<BodyMeasurement>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<BodyMeasurement> {
        // Duplicates are matched by site and local day, not by exact instant.
        val taken = existing.map { it.site to it.date.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant() }.toSet()
        return imported.filter { (it.site to it.date.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()) !in taken }
    }
}
