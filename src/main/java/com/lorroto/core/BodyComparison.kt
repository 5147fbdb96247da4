package com.lorroto.core

import java.util.Locale
import kotlin.math.abs

/**
 * Pure description of a now-vs-then body comparison, so the view supplies only the canvas painting while this owns the rules.
 */
class BodyComparison(now: Map<MeasurementSite, Double>, then: Map<MeasurementSite, Double>?) {
    /** Values the renderer should draw. With a reference moment, every circumference present in either reading; a site missing from one reading takes the other's value, so it shows no change. Without a reference moment, the current values as given. */
    val drawnNow: Map<MeasurementSite, Double>
    val drawnThen: Map<MeasurementSite, Double>?

    /** Change lines for the changed torso points plus averaged limb rows (left and right give one reading). Empty without a reference moment or when nothing notable changed. */
    val changes: List<Change>

    init {
        if (then == null) {
            drawnNow = now
            drawnThen = null
            changes = emptyList()
        } else {
            val n = LinkedHashMap<MeasurementSite, Double>()
            val t = LinkedHashMap<MeasurementSite, Double>()
            // Only circumference sites are copied, so other sites drop out here once a reference
            // exists, while the no-reference branch passes them through unfiltered.
            for (site in MeasurementSite.circumferences) {
                val a = now[site]
                val b = then[site]
                when {
                    a != null && b != null -> { n[site] = a; t[site] = b }
                    a != null -> { n[site] = a; t[site] = a }
                    b != null -> { n[site] = b; t[site] = b }
                }
            }
            drawnNow = n
            drawnThen = t

            // The changed torso points individually; each limb pair as one line averaging left and right.
            val rows = ArrayList<Change>()
            // Rows read the raw readings, not the filled maps, so a site measured in only one
            // reading never yields a row.
            for (site in TORSO) {
                val a = now[site] ?: continue
                val b = then[site] ?: continue
                val delta = a - b
                // Example: 0.04 would round to 0.0 in display, so it is skipped.
                if (abs(delta) < 0.05) continue // below one displayed decimal: unchanged
                rows.add(Change(site.displayName, site, delta, site.lowerIsBetter))
            }
            for ((english, left, right) in LIMBS) {
                // Sides measured in only one reading are dropped, so a single side stands in for
                // the pair. Left +1.0, right +0.4 averages to +0.7.
                val deltas = listOf(left, right).mapNotNull { site ->
                    val a = now[site] ?: return@mapNotNull null
                    val b = then[site] ?: return@mapNotNull null
                    a - b
                }
                if (deltas.isEmpty()) continue
                val avg = deltas.sum() / deltas.size
                if (abs(avg) < 0.05) continue
                // The row carries the left site, and limbs always count growth as better.
                rows.add(Change(limbTitle(english), left, avg, false))
            }
            changes = rows
        }
    }

    data class Change(val title: String, val site: MeasurementSite, val delta: Double, val lowerIsBetter: Boolean)

    /** Canvas cache key: the rendered now/then values plus the body proportions. */
    fun key(proportions: BodyProportions): String {
        fun values(m: Map<MeasurementSite, Double>?): String =
            (m ?: emptyMap()).entries
                .sortedBy { it.key.rawValue }
                .joinToString(",") { "${it.key.rawValue}=${it.value}" }
        /**
         * A null proportion and a zero one give the same key, as do a null and an empty then-map.
         * Sorting by rawValue keeps the key independent of map order.
         */
        return "${values(drawnNow)}|${values(drawnThen)}|${proportions.height ?: 0}|${proportions.inseam ?: 0}|${proportions.upperBody ?: 0}|${proportions.weight ?: 0}|${proportions.female}"
    }

    companion object {
        val TORSO = listOf(MeasurementSite.NECK, MeasurementSite.SHOULDERS, MeasurementSite.CHEST, MeasurementSite.WAIST, MeasurementSite.ABDOMEN, MeasurementSite.HIPS)
        // English labels stay the data contract (like sites); display routes through t() where the row is built.
        private val LIMBS = listOf(Triple("Arms", MeasurementSite.BICEPS_LEFT, MeasurementSite.BICEPS_RIGHT), Triple("Forearms", MeasurementSite.FOREARM_LEFT, MeasurementSite.FOREARM_RIGHT), Triple("Thighs", MeasurementSite.THIGH_LEFT, MeasurementSite.THIGH_RIGHT), Triple("Calves", MeasurementSite.CALF_LEFT, MeasurementSite.CALF_RIGHT))

        private fun limbTitle(english: String): String = when (english) {
            "Arms" -> t("Arms")
            "Forearms" -> t("Forearms")
            "Thighs" -> t("Thighs")
            else -> t("Calves")
        }

        fun number(v: Double): String {
            // Example: 2.96 becomes 3.0 and prints "3". 2.94 prints "2.9" with the localized
            // separator.
            val r = (v * 10.0).swiftRounded() / 10.0
            // Whole values print without a decimal; others with one localized decimal.
            if (r == r.swiftRounded()) {
                return r.toInt().toString()
            }
            val s = String.format(Locale.US, "%.1f", r)
            return localizedDecimal(s)
        }
    }
}
