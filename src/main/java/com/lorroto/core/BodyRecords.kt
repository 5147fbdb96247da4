package com.lorroto.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * Pure bookkeeping for body measurement days, editable in history.
 *
 * Frames are collections of [BodyMeasurement]s sharing a date, and editing returns the corrected
 * collection as data. The one unit-aware helper, [asymmetries], takes the active unit and produces
 * owner-facing text. Everything is side-effect free.
 */
object BodyRecords {

    /** Time-sorted measurements for one [site]. */
    fun history(measurements: List<BodyMeasurement>, site: MeasurementSite): List<BodyMeasurement> =
        measurements.filter { it.site == site }.sortedBy { it.date }

    /**
     * Groups measurements into one record per local day in [zone] and kind, keeps only [kinds],
     * and lists the newest day first.
     */
    fun records(
        measurements: List<BodyMeasurement>,
        kinds: Set<MeasurementRecord.Kind>,
        zone: ZoneId,
    ): List<MeasurementRecord> {
        // LinkedHashMap groups in insertion order, so the stable sort below leaves records with
        // equal day and kind in their original relative order.
        val groups = LinkedHashMap<Pair<LocalDate, MeasurementRecord.Kind>, MutableList<BodyMeasurement>>()
        for (measurement in measurements) {
            // The key uses the local date in [zone], so two instants on the same local day share a
            // record even if their UTC dates differ.
            val key = measurement.date.atZone(zone).toLocalDate() to
                MeasurementRecord.Kind.of(measurement.site)
            groups.getOrPut(key) { mutableListOf() }.add(measurement)
        }
        return groups.map { (key, entries) -> MeasurementRecord(key.first, key.second, entries) }
            .filter { it.kind in kinds }
            .sortedWith(
                compareByDescending<MeasurementRecord> { it.day }
                    .thenByDescending {
                        // On the same day a COMPOSITION record sorts ahead of the other kinds.
                        if (it.kind == MeasurementRecord.Kind.COMPOSITION) 1 else 0
                    },
            )
    }

    /** The entries of one record, ordered by site then time. */
    fun entries(
        measurements: List<BodyMeasurement>,
        day: LocalDate,
        kind: MeasurementRecord.Kind,
        zone: ZoneId,
    ): List<BodyMeasurement> = measurements
        .filter { m ->
            m.date.atZone(zone).toLocalDate() == day &&
                MeasurementRecord.Kind.of(m.site) == kind
        }
        .sortedWith(compareBy({ it.site.sortIndex }, { it.date }))

    /** Distinct days carrying any measurement. */
    fun dayCount(measurements: List<BodyMeasurement>, zone: ZoneId): Int =
        measurements.map { it.date.atZone(zone).toLocalDate() }.toSet().size

    /**
     * Parse one measurement entry from loose human text — a decimal comma, stray spaces. Null for
     * anything that isn't a believable body measurement: zero, negative, or absurdly large numbers
     * never enter a record. Rounds to one decimal.
     */
    fun parse(text: String): Double? {
        // Accepts a decimal comma, so " 3,5 " parses as 3.5.
        val value = text.trim().replace(',', '.').toDoubleOrNull() ?: return null
        // The negated form also rejects NaN, because NaN fails both comparisons; infinity fails
        // the upper bound.
        if (!(value > 0 && value < 1000)) return null
        return BodyUnits.round1(value)
    }

    /**
     * The existing measurements an edit supersedes: reassigning a record to a day that already
     * holds any of its measured sites replaces them. Empty when the day is unchanged or the target
     * day is free.
     */
    fun replaced(
        measurements: List<BodyMeasurement>,
        day: LocalDate,
        newDay: LocalDate,
        sites: Set<MeasurementSite>,
        zone: ZoneId,
    ): List<BodyMeasurement> =
        if (newDay == day) emptyList()
        else measurements.filter { m ->
            m.date.atZone(zone).toLocalDate() == newDay && m.site in sites
        }

    /**
     * Reconcile an edited measurement day against its stored entries. A site keeps exactly one live
     * entry: the newest of its duplicates wins and the older ones fall in [Edit.deleted]. Edited
     * sites update that entry to source MANUAL, created sites insert fresh entries stamped at the
     * record's time of day on [newDay], sites without a value delete. Retiming the whole day moves
     * untouched entries too, and newDay == day leaves every untouched timestamp alone.
     */
    fun edit(
        entries: List<BodyMeasurement>,
        all: List<BodyMeasurement>,
        day: LocalDate,
        newDay: LocalDate,
        values: Map<MeasurementSite, Double>,
        edited: Set<MeasurementSite>,
        zone: ZoneId,
    ): Edit {
        // Keeps the local time of day and swaps in [newDay]; for example, 07:30 on any date
        // becomes 07:30 on newDay in [zone].
        fun onNewDay(instant: Instant): Instant =
            instant.atZone(zone).toLocalTime().atDate(newDay).atZone(zone).toInstant()

        val retiming = newDay != day
        val changed = mutableListOf<BodyMeasurement>()
        // Entries already on the target day for any submitted site are deleted, so a moved record
        // never leaves two entries for one site there.
        val deleted = replaced(all, day, newDay, values.keys, zone).map { it.id }.toMutableList()
        val keep = entries.groupBy { it.site }
        for ((site, group) in keep) {
            // Sorting by time makes last() the newest entry, which survives while every older
            // duplicate is deleted.
            val sorted = group.sortedBy { it.date }
            deleted += sorted.dropLast(1).map { it.id }
            val value = values[site]
            val survivor = sorted.last()
            if (value == null) deleted += survivor.id
            else if (site in edited || retiming || group.size > 1) {
                changed += survivor.copy(
                    value = if (site in edited) value else survivor.value,
                    date = if (retiming) onNewDay(survivor.date) else survivor.date,
                    source = if (site in edited) MeasurementSource.MANUAL else survivor.source,
                )
            }
        }
        // New sites take the time of day of the first stored entry, or noon on [day] when there
        // are no entries.
        val reference = entries.firstOrNull()?.date
            ?: day.atTime(12, 0).atZone(zone).toInstant()
        for ((site, value) in values) {
            if (site !in keep) {
                changed += BodyMeasurement(site = site, value = value, date = onNewDay(reference))
            }
        }
        return Edit(changed, deleted)
    }

    /** The measurement collection with [edit] applied. */
    fun apply(measurements: List<BodyMeasurement>, edit: Edit): List<BodyMeasurement> {
        // Deletions go first; changed entries then replace survivors with the same id.
        val surviving = measurements.filter { it.id !in edit.deleted }
        val byId = edit.changed.associateBy { it.id }
        val updated = surviving.map { byId[it.id] ?: it }
        // Changed entries whose id is not already in the collection are new, and they are appended
        // at the end.
        return updated + edit.changed.filter { it.id !in updated.map { e -> e.id }.toSet() }
    }

    /**
     * Left/right differences of at least 0.5 from each pair's most recent values, as unit-aware
     * owner text.
     */
    fun asymmetries(measurements: List<BodyMeasurement>, unit: WeightUnit): List<String> {
        val pairs = listOf(
            Triple(MeasurementSite.BICEPS_LEFT, MeasurementSite.BICEPS_RIGHT, "arm"),
            Triple(MeasurementSite.FOREARM_LEFT, MeasurementSite.FOREARM_RIGHT, "forearm"),
            Triple(MeasurementSite.THIGH_LEFT, MeasurementSite.THIGH_RIGHT, "thigh"),
            Triple(MeasurementSite.CALF_LEFT, MeasurementSite.CALF_RIGHT, "calf"),
        )
        // A pair is skipped if either side has no history or the sides differ by less than 0.5 in
        // stored units. For example, left 35.2 and right 36.0 differ by 0.8, which is reported as
        // the left side being smaller.
        return pairs.mapNotNull { (left, right, name) ->
            val l = history(measurements, left).lastOrNull()?.value ?: return@mapNotNull null
            val r = history(measurements, right).lastOrNull()?.value ?: return@mapNotNull null
            if (abs(l - r) < 0.5) return@mapNotNull null
            // The difference is computed on stored values and then converted to [unit] for
            // display.
            val smaller = HistoryFormat.number(BodyUnits.length(abs(l - r), unit))
            val u = BodyUnits.lengthLabel(unit)
            // Fixed phrases per name keep each sentence whole.
            when (name) {
                "arm" -> if (l < r) t("Left arm is %1\$s %2\$s smaller", smaller, u)
                        else t("Right arm is %1\$s %2\$s smaller", smaller, u)
                "thigh" -> if (l < r) t("Left thigh is %1\$s %2\$s smaller", smaller, u)
                        else t("Right thigh is %1\$s %2\$s smaller", smaller, u)
                "forearm" -> if (l < r) t("Left forearm is %1\$s %2\$s smaller", smaller, u)
                        else t("Right forearm is %1\$s %2\$s smaller", smaller, u)
                else -> if (l < r) t("Left calf is %1\$s %2\$s smaller", smaller, u)
                        else t("Right calf is %1\$s %2\$s smaller", smaller, u)
            }
        }
    }

    /** A sensible adult starting value for [site]. */
    fun defaultValue(site: MeasurementSite): Double = when (site) {
        MeasurementSite.WEIGHT -> 80.0
        MeasurementSite.BODY_FAT -> 18.0
        MeasurementSite.LEAN_MASS -> 65.0
        MeasurementSite.HEIGHT -> 178.0
        MeasurementSite.NECK -> 38.0
        MeasurementSite.SHOULDERS -> 115.0
        MeasurementSite.CHEST -> 100.0
        MeasurementSite.BICEPS_LEFT, MeasurementSite.BICEPS_RIGHT -> 35.0
        MeasurementSite.FOREARM_LEFT, MeasurementSite.FOREARM_RIGHT -> 29.0
        MeasurementSite.ABDOMEN -> 88.0
        MeasurementSite.WAIST -> 85.0
        MeasurementSite.HIPS -> 98.0
        MeasurementSite.THIGH_LEFT, MeasurementSite.THIGH_RIGHT -> 57.0
        MeasurementSite.CALF_LEFT, MeasurementSite.CALF_RIGHT -> 37.0
    }

    /** The add sheet's result as measurements: display-unit values to storage, stamped [date]. */
    fun session(
        values: Map<MeasurementSite, Double>,
        date: Instant,
        unit: WeightUnit,
    ): List<BodyMeasurement> = values.map { (site, value) ->
        BodyMeasurement(site = site, value = BodyUnits.stored(value, site, unit), date = date)
    }.sortedBy { it.site.sortIndex }

    /** Entries to write and ids to delete for one edit. */
    data class Edit(
        val changed: List<BodyMeasurement>,
        val deleted: List<String>,
    )
}
