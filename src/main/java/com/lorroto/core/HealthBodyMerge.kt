package com.lorroto.core

import java.time.ZoneId
import java.util.UUID

/** Turns Health Connect samples into body measurements and merges them into the log. */
object HealthBodyMerge {
    data class Result(val measurements: List<BodyMeasurement>, val added: List<BodyMeasurement>) {
        val changed: Boolean get() = added.isNotEmpty()
    }

    /**
     * One measurement per site and local day (the day's latest sample), with an id derived from the
     * Health Connect record id so the same record always maps to the same measurement.
     */
    fun measurements(samples: List<HealthBodySample>, zone: ZoneId): List<BodyMeasurement> =
        samples.groupBy { it.site to it.time.atZone(zone).toLocalDate() }
            .values
            .map { day -> day.maxBy { it.time } }
            .sortedBy { it.time }
            .map {
                BodyMeasurement(
                    id = UUID.nameUUIDFromBytes(it.id.toByteArray()).toString().uppercase(),
                    site = it.site,
                    value = it.value,
                    date = it.time,
                    source = MeasurementSource.HEALTH,
                )
            }

    /**
     * Adds the incoming measurements that were never imported before ([imported] ids) and whose site has
     * no entry on that local day yet: what the user logged stays, and a deleted import stays deleted.
     */
    fun merge(
        existing: List<BodyMeasurement>,
        incoming: List<BodyMeasurement>,
        imported: Set<String>,
        zone: ZoneId,
    ): Result {
        val ids = existing.mapTo(HashSet()) { it.id }
        val days = existing.mapTo(HashSet()) { it.site to it.date.atZone(zone).toLocalDate() }
        val added = incoming.filter {
            it.id !in imported && it.id !in ids && (it.site to it.date.atZone(zone).toLocalDate()) !in days
        }
        return Result(existing + added, added)
    }
}
