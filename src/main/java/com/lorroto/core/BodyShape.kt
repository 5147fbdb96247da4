/*
 * Turns a partial set of circumferences plus stature-based proportions into drawable outline
 * contours and label anchor points. Each girth is taken from the measured map, then from its
 * mirror site, then from a baseline estimate scaled by stature and relative BMI. The girth is then
 * turned into a half-width. Vertical positions come from a landmark table built lazily, once, from
 * the proportions. outline() builds one half of the trunk and legs, mirrors it for the other half
 * and joins the two, then adds two arms built along a sloped axis and a fixed-shape head. In all
 * coordinates, x = 0 is the body's centre line and y grows downward from the crown (0) to the sole
 * (stature).
 */
package com.lorroto.core

import kotlin.math.PI
import kotlin.math.pow

/**
 * Builds a 2-D front silhouette of a body from its circumferences and
 * proportions. Missing circumferences are estimated from a male or female
 * baseline scaled by stature and BMI; each circumference becomes a
 * half-width through an elliptical cross-section, and the stations are
 * joined into smooth closed contours for the trunk and legs, both arms and
 * the head.
 */
class BodyShape(
    /** measured circumferences (cm); may be partial */
    val values: Map<MeasurementSite, Double>,
    val proportions: BodyProportions = BodyProportions(),
) {

    /**
     * Reference body: stature in cm, weight in kg, and girths keyed only by centre and left-side
     * sites, which is why estimate maps right-side sites to their left twin before lookup.
     */
    private class Base(
        val height: Double,
        val weight: Double,
        val girth: Map<MeasurementSite, Double>,
    )

    /**
     * Lateral distance from the centre line to one leg's axis at each leg station; side() puts the
     * outer contour at axis + half-width and the inner contour at axis − a fraction of it.
     */
    private class Legs(
        val thigh: Double,
        val knee: Double,
        val calf: Double,
        val ankle: Double,
    )

    /**
     * Computed on the first landmark() call and reused for every later call on this instance.
     */
    private val landmarks: Map<String, Double> by lazy { computeLandmarks(this) }

    /**
     * Example: a male profile at 178 cm and 100 kg has relative BMI 100 / 80 = 1.25, so the waist
     * becomes 88 × 1.25^0.9 ≈ 107.6 cm; with no usable weight, relative BMI is exactly 1 and
     * girths scale only with stature.
     */
    fun estimate(site: MeasurementSite): Double {
        val mirrored = when (site) {
            MeasurementSite.BICEPS_RIGHT -> MeasurementSite.BICEPS_LEFT
            MeasurementSite.FOREARM_RIGHT -> MeasurementSite.FOREARM_LEFT
            MeasurementSite.THIGH_RIGHT -> MeasurementSite.THIGH_LEFT
            MeasurementSite.CALF_RIGHT -> MeasurementSite.CALF_LEFT
            else -> site
        }
        val base = if (proportions.female) FEMALE else MALE
        val height = proportions.stature
        // A weight outside 30–250 is ignored and replaced by the baseline weight scaled by the
        // square of the stature ratio, which reproduces the baseline BMI.
        val weight = proportions.weight?.takeIf { it in 30.0..250.0 }
            ?: (base.weight * (height / base.height).pow(2))
        val rawBmi = weight / (height / 100.0).pow(2)
        val baseBmi = base.weight / (base.height / 100.0).pow(2)
        val relative = rawBmi / baseBmi
        // Sites absent from the baseline fall back to 40 cm and, below, to exponent 0.5.
        val baselineCircumference = base.girth[mirrored] ?: 40.0
        // Girth grows linearly with stature and with relative BMI raised to a per-site exponent,
        // so the waist (0.90) reacts to weight more than the calf or forearm (0.35).
        val heightScaled = baselineCircumference * height / base.height
        val exponent = MASS_EXPONENT[mirrored] ?: 0.5
        return heightScaled * relative.pow(exponent)
    }

    /**
     * Lookup order is the site's own measurement, then its mirror site's measurement, then
     * estimate; a measured value is returned as given, with no range check.
     */
    fun value(site: MeasurementSite): Double {
        values[site]?.let { return it }
        site.mirror?.let { values[it]?.let { v -> return v } }
        return estimate(site)
    }

    /** Local body half-width at a measure row (cm) — lateral anatomical span,
     *  using the section ratio of the site. */
    fun half(site: MeasurementSite): Double =
        halfWidth(value(site), SECTION[site] ?: 1.0)

    /**
     * Treats the shoulder girth as a circle, then widens it by 1.22; 118 cm gives 118 / 2π ≈
     * 18.78, times 1.22 ≈ 22.9.
     */
    private fun shoulderHalf(): Double =
        value(MeasurementSite.SHOULDERS) / PI / 2.0 * 1.22

    /**
     * Both the knee and ankle half-widths come from the calf girth of the same side (×1.02 and
     * ×0.60), read as circular sections.
     */
    private fun kneeHalf(left: Boolean): Double =
        halfWidth(value(if (left) MeasurementSite.CALF_LEFT else MeasurementSite.CALF_RIGHT) * 1.02, 1.0)

    private fun ankleHalf(left: Boolean): Double =
        halfWidth(value(if (left) MeasurementSite.CALF_LEFT else MeasurementSite.CALF_RIGHT) * 0.60, 1.0)

    /**
     * getValue throws for a name computeLandmarks does not produce, so every name passed here must
     * be one of its keys.
     */
    private fun landmark(name: String): Double =
        landmarks.getValue(name)

    // MARK: - Internals

    private fun legs(left: Boolean): Legs {
        // Each axis offset is a share of the hip half-width, raised where needed to clear that
        // station's own half-width plus a margin; with male baselines the hips give ≈ 17.84, so
        // the thigh axis sits at 8.92 and the knee axis at max(7.49, 6.17 + 1.6) ≈ 7.77.
        val hips = half(MeasurementSite.HIPS)
        return Legs(
            0.50 * hips,
            maxOf(0.42 * hips, kneeHalf(left) + 1.6),
            maxOf(0.44 * hips, half(if (left) MeasurementSite.CALF_LEFT else MeasurementSite.CALF_RIGHT) + 1.8),
            maxOf(0.46 * hips, ankleHalf(left) + 3.0),
        )
    }

    private fun upper(left: Boolean): Double =
        half(if (left) MeasurementSite.BICEPS_LEFT else MeasurementSite.BICEPS_RIGHT)

    private fun fore(left: Boolean): Double =
        half(if (left) MeasurementSite.FOREARM_LEFT else MeasurementSite.FOREARM_RIGHT)

    /** Top of the arm's axis, just inside the shoulder. */
    private fun armStart(left: Boolean): Vec2 {
        // The axis starts 0.95 upper-arm half-widths inside the shoulder edge and 4% of stature
        // below the shoulder landmark; with the 1.2× armpit radius used in arm, the upper arm's
        // outer edge lands roughly 0.25 half-widths beyond the shoulder.
        return Vec2(
            shoulderHalf() - upper(left) * 0.95,
            landmark("shoulder") + proportions.stature * 0.04,
        )
    }

    /**
     * x grows by the slope for each centimetre below the axis start, so the offset at the start
     * itself is zero.
     */
    private fun armAt(left: Boolean, yy: Double): Vec2 {
        val start = armStart(left)
        return Vec2(start.x + (yy - start.y) * naturalArmSlope(left), yy)
    }

    /** Sideways slope of the arm's axis: at least 5°, and enough for the arm
     *  to clear the waist and the hips. */
    private fun naturalArmSlope(left: Boolean): Double {
        val height = proportions.stature
        val s = armStart(left)
        // The x the arm must reach at hip and at waist height: the torso half-width, plus part of
        // the arm's own half-width, plus a share of stature as a gap.
        val hipRim = half(MeasurementSite.HIPS) + fore(left) * 0.80 + 0.028 * height
        val waistRim = half(MeasurementSite.WAIST) + upper(left) * 0.90 + height * 0.025
        // This is the lower bound of the returned slope, tan 5° ≈ 0.087.
        val maxSlope = Math.tan(5.0 * PI / 180.0)
        // Each slope is horizontal run over vertical drop from the axis start to that landmark;
        // with default proportions both landmarks lie below the start, so the drops are positive.
        val byHips = (hipRim - s.x) / (landmark("hips") - s.y)
        val byWaist = (waistRim - s.x) / (landmark("waist") - s.y)
        // The largest of the three wins, so the arm clears whichever rim needs the most spread.
        return maxOf(maxSlope, byHips, byWaist)
    }

    /** Body outline as smooth closed contours: trunk and legs (one side built
     *  from station data, the other as its mirror), both arms and the head. */
    fun outline(): List<BodyContour> {
        // side(left = true) stays at positive x; the other half is moved to negative x by negating
        // x.
        val right = side(left = true)
        val left = side(left = false).map { Vec2(-it.x, it.y) }
        // Both halves end on the crotch point at x = 0, so dropping one copy before reversing
        // keeps a single crotch vertex; the reversed half runs from the inner thigh down and back
        // up the outer edge to the chin, and smoothClosed closes the loop.
        val outer = right + left.dropLast(1).reversed()
        val contours = mutableListOf<BodyContour>()
        // smoothClosed may return null, and that contour is then left out; the head is always
        // added last.
        BodyContour.smoothClosed(outer)?.let { contours.add(it) }
        for (leftArm in listOf(true, false)) {
            val side = arm(leftArm)
            // arm(true) stays at positive x and arm(false) is mirrored, matching the trunk halves.
            val mirrored = if (leftArm) side else side.map { Vec2(-it.x, it.y) }
            BodyContour.smoothClosed(mirrored)?.let { contours.add(it) }
        }
        contours.add(head())
        return contours
    }

    /** One half of the trunk-and-leg outline, from the chin down the outer leg
     *  to the sole and back up the inner leg to the crotch. */
    private fun side(left: Boolean): List<Vec2> {
        val height = proportions.stature
        val shoulderHalf = shoulderHalf()
        val neckHalf = half(MeasurementSite.NECK)
        val thigh = half(if (left) MeasurementSite.THIGH_LEFT else MeasurementSite.THIGH_RIGHT)
        val calf = half(if (left) MeasurementSite.CALF_LEFT else MeasurementSite.CALF_RIGHT)
        val knee = kneeHalf(left)
        val ankle = ankleHalf(left)
        val legs = legs(left)
        // Points run from the chin down the outer edge, across the sole and up the inner leg;
        // outer leg points are axis + half-width, and inner ones are axis − a fraction of it,
        // clamped by sideInner so that they stay at x ≥ 1.2.
        return listOf(
            Vec2(neckHalf * 0.45, landmark("chin") * 0.83),
            Vec2(neckHalf * 0.84, landmark("neck")),
            Vec2(neckHalf * 0.84 + (shoulderHalf - neckHalf * 0.84) * 0.5, landmark("neck") + 0.022 * height),
            Vec2(shoulderHalf * 0.97, landmark("shoulder") + 0.02 * height),
            Vec2(shoulderHalf, landmark("shoulder") + 0.045 * height),
            Vec2(half(MeasurementSite.CHEST), landmark("chest")),
            Vec2(half(MeasurementSite.WAIST), landmark("waist")),
            Vec2(half(MeasurementSite.ABDOMEN), landmark("highHip")),
            Vec2(half(MeasurementSite.HIPS), landmark("hips")),
            Vec2(legs.thigh + thigh, landmark("thigh")),
            Vec2(legs.knee + 0.95 * knee, landmark("knee")),
            Vec2(legs.calf + calf, landmark("calf")),
            Vec2(legs.ankle + ankle, landmark("ankle")),
            Vec2(legs.ankle + ankle * 1.5, landmark("sole")),
            Vec2(sideInner(legs.ankle - ankle * 1.2), landmark("sole")),
            Vec2(sideInner(legs.ankle - ankle), landmark("ankle")),
            Vec2(sideInner(legs.calf - calf * 0.85), landmark("calf")),
            Vec2(sideInner(legs.knee - knee * 0.85), landmark("knee")),
            Vec2(sideInner(legs.thigh - thigh * 0.92), landmark("thigh") + 3.0),
            Vec2(0.0, landmark("crotch") + 1.5),
        )
    }

    /** Closed outline of one arm: stations along the arm's axis offset to both
     *  sides, joined by a rounded tip at the hand. */
    private fun arm(left: Boolean): List<Vec2> {
        val upperArm = upper(left)
        val forearm = fore(left)
        val armpitY = armStart(left).y
        val elbowY = landmark("elbow")
        val wristY = landmark("wrist")
        val handY = landmark("hand")
        val forearmRadius = forearm * 0.60
        // Seven stations from armpit to hand; the last stops one forearm radius short of the hand
        // landmark, so the rounded tip added below ends close to it.
        val stationYs = listOf(
            armpitY,
            (armpitY + elbowY) / 2.0,
            elbowY,
            elbowY + (wristY - elbowY) * 0.3,
            wristY,
            (wristY + handY) / 2.0,
            handY - forearmRadius,
        )
        var points = stationYs.map { armAt(left, it) }

        // One radius per station, in the same order as stationYs; the two lists must stay the same
        // length, since radii[index] is read for every point.
        val radii = listOf(
            upperArm * 1.2,
            upperArm,
            forearm * 0.8,
            forearm,
            forearm * 0.55,
            forearm * 0.75,
            forearmRadius,
        )
        var forward = mutableListOf<Vec2>()
        var back = mutableListOf<Vec2>()
        // The normal at each station comes from the chord between its neighbours, one-sided at the
        // two ends, and the 0.001 floor avoids dividing by zero when neighbours coincide; back is
        // offset along (−dy, dx) and forward along the opposite direction.
        for (index in points.indices) {
            val previous = points[maxOf(0, index - 1)]
            val next = points[minOf(points.size - 1, index + 1)]
            val dx = next.x - previous.x
            val dy = next.y - previous.y
            val length = maxOf(0.001, kotlin.math.hypot(dx, dy))
            val px = -dy / length
            val py = dx / length
            val radius = radii[index]
            back.add(Vec2(points[index].x + radius * px, points[index].y + radius * py))
            forward.add(Vec2(points[index].x - radius * px, points[index].y - radius * py))
        }
        val last = points.last()
        val beforeLast = points[points.size - 2]
        val length = maxOf(0.001, kotlin.math.hypot(last.x - beforeLast.x, last.y - beforeLast.y))
        val tip = radii.last() * 0.9
        // The tip continues the last segment's direction past the final station by 0.9 of its
        // radius.
        val end = Vec2(last.x + (last.x - beforeLast.x) / length * tip, last.y + (last.y - beforeLast.y) / length * tip)
        // Loop order is the back edge top to bottom, then the tip, then the forward edge bottom to
        // top, giving one closed polygon.
        points = back + end + forward.reversed()
        return points
    }

    /**
     * A fixed four-segment shape with a lateral radius of 5.1% of stature and a height from y = 0
     * to the chin; point scales lateral by that radius and up by the chin height, so up = 0 is the
     * crown.
     */
    private fun head(): BodyContour {
        val height = proportions.stature
        val chin = landmark("chin")
        val radius = 0.102 * height / 2.0
        fun point(lateral: Double, up: Double) = Vec2(lateral * radius, up * chin)
        return BodyContour(
            start = point(0.0, 0.0),
            segments = listOf(
                BodyContour.Segment(point(0.58, 0.0), point(1.0, 0.16), point(1.0, 0.4)),
                BodyContour.Segment(point(1.0, 0.7), point(0.55, 1.0), point(0.0, 1.0)),
                BodyContour.Segment(point(-0.55, 1.0), point(-1.0, 0.7), point(-1.0, 0.4)),
                BodyContour.Segment(point(-1.0, 0.16), point(-0.58, 0.0), point(0.0, 0.0)),
            ),
        )
    }

    // MARK: - Anchors

    /** Point on the outline where the label of a circumference attaches. */
    fun anchor(site: MeasurementSite): Vec2 {
        val height = proportions.stature
        // Sites without a case here anchor at the origin (0, 0).
        return when (site) {
            // Arm and leg sites of both sides share one anchor on the negative-x side, built from
            // the right-hand axis and half-widths; x is the axis position plus the half-width,
            // ignoring the slight tilt of the arm.
            MeasurementSite.BICEPS_RIGHT, MeasurementSite.BICEPS_LEFT -> {
                val yy = (landmark("shoulder") + landmark("elbow")) / 2.0
                Vec2(-(armAt(left = false, yy).x + half(MeasurementSite.BICEPS_RIGHT)), yy)
            }
            MeasurementSite.FOREARM_RIGHT, MeasurementSite.FOREARM_LEFT -> {
                val yy = landmark("elbow") + (landmark("wrist") - landmark("elbow")) * 0.3
                Vec2(-(armAt(left = false, yy).x + half(MeasurementSite.FOREARM_RIGHT)), yy)
            }
            MeasurementSite.THIGH_RIGHT, MeasurementSite.THIGH_LEFT ->
                Vec2(-(legs(left = false).thigh + half(MeasurementSite.THIGH_RIGHT)), landmark("thigh") + 2.0)
            MeasurementSite.CALF_RIGHT, MeasurementSite.CALF_LEFT ->
                Vec2(-(legs(left = false).calf + half(MeasurementSite.CALF_RIGHT)), landmark("calf"))
            // Trunk sites reuse the x and y of the matching side() vertices, so each label sits on
            // the positive-x outline.
            MeasurementSite.NECK -> Vec2(half(MeasurementSite.NECK) * 0.84, landmark("neck"))
            MeasurementSite.SHOULDERS -> Vec2(shoulderHalf(), landmark("shoulder") + height * 0.045)
            MeasurementSite.CHEST -> Vec2(half(MeasurementSite.CHEST), landmark("chest"))
            MeasurementSite.WAIST -> Vec2(half(MeasurementSite.WAIST), landmark("waist"))
            MeasurementSite.ABDOMEN -> Vec2(half(MeasurementSite.ABDOMEN), landmark("highHip"))
            MeasurementSite.HIPS -> Vec2(half(MeasurementSite.HIPS), landmark("hips"))
            else -> Vec2(0.0, 0.0)
        }
    }

    /** Anchor of every circumference site. */
    fun anchors(): Map<MeasurementSite, Vec2> =
        MeasurementSite.circumferences.associateWith { anchor(it) }

    companion object {
        /**
         * Baseline girths in cm for the male profile; these ten sites are the only ones with
         * baseline values and mass exponents.
         */
        private val MALE = Base(
            height = 178.0,
            weight = 80.0,
            girth = mapOf(
                MeasurementSite.NECK to 39.0,
                MeasurementSite.SHOULDERS to 118.0,
                MeasurementSite.CHEST to 102.0,
                MeasurementSite.BICEPS_LEFT to 33.0,
                MeasurementSite.FOREARM_LEFT to 29.0,
                MeasurementSite.WAIST to 88.0,
                MeasurementSite.ABDOMEN to 95.0,
                MeasurementSite.HIPS to 100.0,
                MeasurementSite.THIGH_LEFT to 58.0,
                MeasurementSite.CALF_LEFT to 38.0,
            ),
        )

        private val FEMALE = Base(
            height = 165.0,
            weight = 63.0,
            girth = mapOf(
                MeasurementSite.NECK to 33.0,
                MeasurementSite.SHOULDERS to 104.0,
                MeasurementSite.CHEST to 91.0,
                MeasurementSite.BICEPS_LEFT to 29.0,
                MeasurementSite.FOREARM_LEFT to 25.0,
                MeasurementSite.WAIST to 75.0,
                MeasurementSite.ABDOMEN to 90.0,
                MeasurementSite.HIPS to 101.0,
                MeasurementSite.THIGH_LEFT to 57.0,
                MeasurementSite.CALF_LEFT to 36.0,
            ),
        )

        /** Exponent applied to the relative BMI when scaling a baseline girth. */
        private val MASS_EXPONENT: Map<MeasurementSite, Double> = mapOf(
            MeasurementSite.NECK to 0.45,
            MeasurementSite.SHOULDERS to 0.40,
            MeasurementSite.CHEST to 0.50,
            MeasurementSite.BICEPS_LEFT to 0.50,
            MeasurementSite.FOREARM_LEFT to 0.35,
            MeasurementSite.WAIST to 0.90,
            MeasurementSite.ABDOMEN to 0.70,
            MeasurementSite.HIPS to 0.50,
            MeasurementSite.THIGH_LEFT to 0.55,
            MeasurementSite.CALF_LEFT to 0.35,
        )

        /** Width-to-depth ratio of each cross-section. */
        private val SECTION: Map<MeasurementSite, Double> = mapOf(
            MeasurementSite.NECK to 1.00,
            MeasurementSite.CHEST to 1.35,
            MeasurementSite.WAIST to 1.25,
            MeasurementSite.ABDOMEN to 1.28,
            MeasurementSite.HIPS to 1.30,
            MeasurementSite.THIGH_LEFT to 1.00,
            MeasurementSite.THIGH_RIGHT to 1.00,
            MeasurementSite.CALF_LEFT to 1.00,
            MeasurementSite.CALF_RIGHT to 1.00,
            MeasurementSite.BICEPS_LEFT to 1.00,
            MeasurementSite.BICEPS_RIGHT to 1.00,
            MeasurementSite.FOREARM_LEFT to 1.10,
            MeasurementSite.FOREARM_RIGHT to 1.10,
        )

        /**
         * Chin height as a fraction of stature; the head spans y = 0 to this height.
         */
        private const val HEAD_SHARE = 0.13
        /**
         * Fractions of stature measured from the crown. Trunk and leg entries set only the
         * relative spacing inside their zones, while elbow, wrist and hand are offsets from the
         * shoulder, each share difference times stature.
         */
        private val SHARE: Map<String, Double> = mapOf(
            "neck" to 0.160,
            "shoulder" to 0.195,
            "chest" to 0.280,
            "waist" to 0.390,
            "highHip" to 0.440,
            "hips" to 0.490,
            "crotch" to 0.530,
            "thigh" to 0.560,
            "knee" to 0.720,
            "calf" to 0.800,
            "ankle" to 0.955,
            "sole" to 1.000,
            "elbow" to 0.375,
            "wrist" to 0.515,
            "hand" to 0.620,
        )

        /**
         * Half-width of an elliptical section with circumference [c] and
         * width-to-depth ratio [w], using the quadratic-mean approximation
         * c ≈ 2π·√((a² + b²) / 2) of the ellipse perimeter.
         */
        internal fun halfWidth(c: Double, w: Double): Double =
            w * (c / (kotlin.math.sqrt((w * w + 1.0) / 2.0) * 2.0 * PI))

        /** Landmark heights solved from the measured stature, upper-body length
         *  and inseam so the cross-sections sit at true relative heights. */
        private fun computeLandmarks(shape: BodyShape): Map<String, Double> {
            // Example, a male at 178 cm with no usable upper-body length or inseam: chin 23.14,
            // upper 65.86, leg 83.66; their sum of 149.52 fits within 178 − 23.14 − 3 = 151.86, so
            // no scaling applies, giving the neck at 28.48, the crotch at 94.34 and the sole at
            // 178.
            val height = shape.proportions.stature
            val chin = HEAD_SHARE * height
            val parsedUpper = shape.proportions.upperBody
                ?.takeIf { it in height * 0.25..height * 0.50 }
            var upper = parsedUpper ?: (if (shape.proportions.female) 0.375 else 0.370) * height
            val parsedLeg = shape.proportions.inseam
                ?.takeIf { it in height * 0.35..height * 0.55 }
            var leg = parsedLeg ?: (if (shape.proportions.female) 0.465 else 0.470) * height
            val available = height - chin - 3.0
            // Scaling both lengths by the same factor keeps their ratio and leaves at least chin +
            // 3 cm above the neck landmark.
            if (upper + leg > available) {
                val factor = available / (upper + leg)
                upper *= factor
                leg *= factor
            }
            val neckzone = height - upper - leg
            val crotch = height - leg
            val share = SHARE
            val result = mutableMapOf(
                "chin" to chin,
                "neck" to neckzone,
                "crotch" to crotch,
            )
            // Trunk landmarks interpolate between neck and crotch by their SHARE position; for the
            // waist, 28.48 + (0.39 − 0.16) / 0.37 × 65.86 ≈ 69.42.
            for (label in listOf("shoulder", "chest", "waist", "highHip", "hips")) {
                result[label] = neckzone + (share.getValue(label) - share.getValue("neck")) /
                    (share.getValue("crotch") - share.getValue("neck")) * upper
            }
            // Leg landmarks interpolate from crotch to sole over the inseam, so the sole always
            // lands at crotch + leg = stature.
            for (label in listOf("thigh", "knee", "calf", "ankle", "sole")) {
                result[label] = crotch + (share.getValue(label) - share.getValue("crotch")) /
                    (1.0 - share.getValue("crotch")) * leg
            }
            // This loop must run after the one that sets shoulder, since each arm landmark is
            // offset from it by a stature share; elbow ≈ 34.71 + 0.18 × 178 ≈ 66.75.
            for (label in listOf("elbow", "wrist", "hand")) {
                result[label] = result.getValue("shoulder") +
                    (share.getValue(label) - share.getValue("shoulder")) * height
            }
            return result
        }

        /**
         * Keeps inner leg points at least 1.2 cm off the centre line.
         */
        private fun sideInner(lateral: Double): Double = maxOf(1.2, lateral)
    }
}
