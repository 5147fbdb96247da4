/*
 * Defines the cardio machine kinds, each carrying a raw string equal to its serialized name, and
 * maps each kind to the readout metrics shown for it plus the cadence unit and level label it
 * uses. Metric titles are built per case, not stored. The companion's detect turns free text into
 * a kind through ordered keyword checks.
 */
package com.lorroto.core

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CardioMachine(val rawValue: String) {
    /**
     * Each SerialName matches its rawValue, so the serialized and raw forms agree; changing one
     * alone would split them.
     */
    @SerialName("treadmill") TREADMILL("treadmill"),
    @SerialName("elliptical") ELLIPTICAL("elliptical"),
    @SerialName("bike") BIKE("bike"),
    @SerialName("rower") ROWER("rower"),
    @SerialName("stairs") STAIRS("stairs"),
    @SerialName("other") OTHER("other");

    /** Machine-specific readout fields. */
    enum class Metric(val rawValue: String) {
        DURATION("duration"), DISTANCE("distance"), LEVEL("level"),
        INCLINE("incline"), SPEED("speed"), CADENCE("cadence"), CALORIES("calories");

        val title: String get() = when (this) {
            DURATION -> t("Time")
            DISTANCE -> t("Distance")
            LEVEL -> t("Level")
            INCLINE -> t("Incline")
            SPEED -> t("Speed")
            CADENCE -> t("Cadence")
            CALORIES -> t("Calories")
        }
    }

    /**
     * Every kind starts with DURATION and ends with CALORIES; only STAIRS lacks DISTANCE and only
     * TREADMILL has SPEED.
     */
    val metrics: List<Metric>
        get() = when (this) {
            TREADMILL -> listOf(Metric.DURATION, Metric.DISTANCE, Metric.SPEED, Metric.INCLINE, Metric.CALORIES)
            ELLIPTICAL -> listOf(Metric.DURATION, Metric.DISTANCE, Metric.LEVEL, Metric.INCLINE, Metric.CALORIES)
            BIKE -> listOf(Metric.DURATION, Metric.DISTANCE, Metric.LEVEL, Metric.CADENCE, Metric.CALORIES)
            ROWER -> listOf(Metric.DURATION, Metric.DISTANCE, Metric.LEVEL, Metric.CADENCE, Metric.CALORIES)
            STAIRS -> listOf(Metric.DURATION, Metric.LEVEL, Metric.CALORIES)
            OTHER -> listOf(Metric.DURATION, Metric.DISTANCE, Metric.LEVEL, Metric.CALORIES)
        }

    /**
     * Every kind except BIKE gets "spm", including kinds whose metrics have no CADENCE.
     */
    val cadenceUnit: String get() = if (this == BIKE) "rpm" else "spm"
    val levelTitle: String get() = if (this == ROWER) t("Damper") else t("Level")

    companion object {
        /** Best-guess machine from a name. */
        fun detect(name: String): CardioMachine {
            // Locale.ROOT keeps lowercasing the same on every device locale.
            val n = name.lowercase(Locale.ROOT)
            // The first matching branch wins, so "rowing bike" gives BIKE, while "Upright Row"
            // skips ROWER and ends as OTHER.
            return when {
                "treadmill" in n || "running" in n || "jog" in n || "walk" in n -> TREADMILL
                "elliptical" in n || "cross trainer" in n || "crosstrainer" in n -> ELLIPTICAL
                "bike" in n || "bicycl" in n || "cycling" in n || "spin" in n -> BIKE
                "row" in n && "upright" !in n -> ROWER
                "stair" in n || "step mill" in n || "stepmill" in n || "climb" in n -> STAIRS
                else -> OTHER
            }
        }
    }
}
