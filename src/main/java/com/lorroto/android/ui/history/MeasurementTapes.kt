package com.lorroto.android.ui.history

import androidx.compose.ui.geometry.Rect
import com.lorroto.core.BodyGender
import com.lorroto.core.MeasurementSite
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Where on the body each [MeasurementSite] is taken, for highlighting on the by-muscle body
 * figure.
 *
 * Each tape is a horizontal band at height [Tape.y] spanning [Tape.from]..[Tape.to] in the
 * front-side figure space, with separate per-gender coordinates for the male and female
 * silhouettes. The [slugs] name the front-view muscle bands the tape crosses — i.e. which bands
 * to colour-fill. [region] crops the figure to the whole body when there is no tape, or to a band
 * centred on the tape for a single site's close-up.
 */
object MeasurementTapes {

    /**
     * Figure-space units. band and region don't rely on from being less than to.
     */
    class Tape(val y: Float, val from: Float, val to: Float)

    /** Which front-view muscle bands the tape crosses. */
    fun slugs(site: MeasurementSite): Set<String> = when (site) {
        /**
         * Slugs must match BodyArt part slugs exactly, or nothing gets highlighted.
         */
        MeasurementSite.NECK -> setOf("neck")
        MeasurementSite.SHOULDERS -> setOf("deltoids", "trapezius")
        MeasurementSite.CHEST -> setOf("chest")
        MeasurementSite.BICEPS_LEFT, MeasurementSite.BICEPS_RIGHT -> setOf("biceps", "triceps")
        MeasurementSite.FOREARM_LEFT, MeasurementSite.FOREARM_RIGHT -> setOf("forearm")
        // Abdomen and waist share the same core bands.
        MeasurementSite.ABDOMEN, MeasurementSite.WAIST -> setOf("abs", "obliques")
        /**
         * Hips cross both the core bands and the upper-leg bands.
         */
        MeasurementSite.HIPS -> setOf("adductors", "quadriceps", "abs", "obliques")
        MeasurementSite.THIGH_LEFT, MeasurementSite.THIGH_RIGHT -> setOf("quadriceps", "adductors")
        MeasurementSite.CALF_LEFT, MeasurementSite.CALF_RIGHT -> setOf("calves", "tibialis")
        else -> emptySet()
    }

    /** The tape for [site] in [gender] (front-side figure space), or null when the site has none. */
    fun tape(site: MeasurementSite, gender: BodyGender): Tape? =
        (if (gender == BodyGender.MALE) male else female)[site]

    /** Male silhouette tapes. */
    private val male: Map<MeasurementSite, Tape> = mapOf(
        MeasurementSite.NECK to Tape(278.1f, 323.8f, 404.5f),
        MeasurementSite.SHOULDERS to Tape(342.6f, 194.6f, 533.4f),
        MeasurementSite.CHEST to Tape(390.2f, 249.2f, 478.9f),
        MeasurementSite.BICEPS_LEFT to Tape(449.6f, 481.9f, 548.9f),
        MeasurementSite.BICEPS_RIGHT to Tape(449.6f, 180.4f, 246.4f),
        MeasurementSite.FOREARM_LEFT to Tape(545.5f, 511.3f, 584.3f),
        MeasurementSite.FOREARM_RIGHT to Tape(545.5f, 144.9f, 215.9f),
        MeasurementSite.ABDOMEN to Tape(606.7f, 261.5f, 466.5f),
        MeasurementSite.WAIST to Tape(515.0f, 267.5f, 461.5f),
        MeasurementSite.HIPS to Tape(744.8f, 236.5f, 491.5f),
        MeasurementSite.THIGH_LEFT to Tape(771.8f, 370.4f, 492.4f),
        MeasurementSite.THIGH_RIGHT to Tape(770.0f, 235.8f, 357.8f),
        MeasurementSite.CALF_LEFT to Tape(1075.3f, 400.7f, 482.7f),
        MeasurementSite.CALF_RIGHT to Tape(1075.3f, 245.4f, 327.4f),
    )

    /** Female silhouette tapes. */
    private val female: Map<MeasurementSite, Tape> = mapOf(
        MeasurementSite.NECK to Tape(286.1f, 276.1f, 364.7f),
        MeasurementSite.SHOULDERS to Tape(320.8f, 167.1f, 474.2f),
        MeasurementSite.CHEST to Tape(389.8f, 209.3f, 431.7f),
        MeasurementSite.BICEPS_LEFT to Tape(430.1f, 426.9f, 495.9f),
        MeasurementSite.BICEPS_RIGHT to Tape(430.0f, 144.0f, 214.0f),
        MeasurementSite.FOREARM_LEFT to Tape(524.5f, 456.0f, 529.0f),
        MeasurementSite.FOREARM_RIGHT to Tape(524.6f, 112.0f, 185.0f),
        MeasurementSite.ABDOMEN to Tape(587.9f, 212.5f, 428.5f),
        MeasurementSite.WAIST to Tape(515.0f, 234.5f, 406.5f),
        MeasurementSite.HIPS to Tape(714.8f, 183.5f, 457.5f),
        MeasurementSite.THIGH_LEFT to Tape(758.9f, 325.7f, 455.7f),
        MeasurementSite.THIGH_RIGHT to Tape(758.8f, 185.2f, 315.2f),
        MeasurementSite.CALF_LEFT to Tape(1125.0f, 329.2f, 419.2f),
        MeasurementSite.CALF_RIGHT to Tape(1124.9f, 221.7f, 311.7f),
    )

    /**
     * The region of the figure to crop to for a close-up: for a tape, a box centred on it (the
     * tape's girth plus padding, with the height following [aspect] so the figure isn't
     * stretched); `null` tape → the whole [whole].
     */
    fun region(tape: Tape?, whole: Rect, aspect: Float): Rect {
        // With no tape, the crop is the whole figure at its own size, ignoring aspect.
        if (tape == null) return whole
        // Width: the tape's girth plus side padding, at least 460. Height: that width over the
        // canvas aspect.
        var width = maxOf(abs(tape.to - tape.from) * 1.9f, 460f)
        var height = width / aspect
        // Floor the height so a wide canvas can't shrink the band to a sliver; widen to keep
        // the aspect.
        if (height < 300f) {
            height = 300f
            width = 300f * aspect
        }
        // Centred on the tape's midpoint and height. The box may extend past the figure bounds and
        // is not clipped.
        val midX = (tape.from + tape.to) / 2f
        val halfW = width / 2f
        val halfH = height / 2f
        return Rect(midX - halfW, tape.y - halfH, midX + halfW, tape.y + halfH)
    }

    /** Horizontal band (figure space) around [tape] for intersecting the body parts. */
    fun band(tape: Tape): Rect =
        Rect(min(tape.from, tape.to), tape.y - 40f, max(tape.from, tape.to), tape.y + 40f)
}
