package com.lorroto.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Body model. Vertices are deformed with delta targets so a build can be sculpted to
 * match measurements; measurements are read back from tracked cross-sections of the result.
 */
class BodyModel private constructor(
    /** Base mesh, interleaved x y z. */
    val base: FloatArray,
    /** Render vertex -> measurement vertex index. */
    val renderSource: IntArray,
    val uv: FloatArray,
    val triangles: IntArray,
    private val targets: Map<String, Target>,
    private val maleRings: Map<MeasurementSite, Ring>,
    private val femaleRings: Map<MeasurementSite, Ring>,
    private val landmarks: Map<String, Float>,  // name -> height along y
) {
    class Target(val indices: IntArray, val deltas: FloatArray)   // delta = x y z per index
    class Ring(
        val normal: FloatArray,   // 3
        // ring point i lies between vertices a[i] and b[i], at fraction t[i]
        val a: IntArray, val b: IntArray, val t: FloatArray,
    )

    val vertexCount: Int get() = base.size / 3

    fun rings(female: Boolean): Map<MeasurementSite, Ring> = if (female) femaleRings else maleRings

    fun landmark(name: String, female: Boolean): Float? =
        landmarks[if (female) "female-$name" else name]

    data class Build(val male: Float, val weight: Float, val muscle: Float)

    /** Macro target weights: the gender blend itself, then each gender fanned out over
     * the muscle and weight splits (the average/average pair is skipped). */
    private fun macroWeights(b: Build): List<Pair<String, Float>> {
        /** Splits a 0..1 slider into weights of its two neighbouring min/average/max targets. */
        fun split(value: Float): List<Pair<String, Float>> =
            if (value < 0.5f) {
                // The two weights always sum to 1: 0.3 gives min 0.4 and average 0.6, and 0.75
                // gives average 0.5 and max 0.5.
                val k = (0.5f - value) * 2
                listOf("min" to k, "average" to 1 - k)
            } else {
                val k = (value - 0.5f) * 2
                listOf("average" to 1 - k, "max" to k)
            }

        return buildList {
            for ((gender, genderWeight) in listOf("male" to b.male, "female" to 1f - b.male)) {
                // A pure build (male 1 or 0) drops the other gender's targets entirely.
                if (genderWeight <= 0f) continue
                add(gender to genderWeight)
                for ((muscle, muscleWeight) in split(b.muscle)) {
                    for ((weight, weightWeight) in split(b.weight)) {
                        if (muscle == "average" && weight == "average") continue
                        add("$gender-${muscle}muscle-${weight}weight" to
                            genderWeight * muscleWeight * weightWeight)
                    }
                }
            }
        }
    }

    /** Local-shape modifier weights: positive strengths map to `-incr` targets,
     * negative ones to `-decr` targets. */
    private fun localWeights(local: Map<String, Float>): List<Pair<String, Float>> =
        local.mapNotNull { (name, w) ->
            when {
                w > 0f -> "$name-incr" to w
                w < 0f -> "$name-decr" to -w
                else -> null
            }
        }

    /**
     * Mesh for a [build] and local [local] shape modifiers (target names and strengths).
     * With [clothed], the `kit-` targets are applied as well: the macro weights, plus the
     * local weights split between the female and male kit targets by gender.
     */
    fun shape(build: Build, local: Map<String, Float>, clothed: Boolean = false): FloatArray {
        val out = base.copyOf()
        val proxy = if (clothed) {
            macroWeights(build).map { "kit-${it.first}" to it.second } +
                localWeights(local).map { (name, s) -> "kit-female-$name" to s * (1 - build.male) } +
                localWeights(local).map { (name, s) -> "kit-male-$name" to s * build.male }
        } else emptyList()
        val entries = macroWeights(build) + localWeights(local) + proxy
        for ((name, weight) in entries) {
            // Drops zero and negative weights, including zero products from the macro fan-out.
            // Deltas add, so entry order doesn't change the result.
            if (weight <= 1e-4f) continue
            // Names with no target in the file are ignored.
            val target = targets[name] ?: continue
            for (i in target.indices.indices) {
                val v = target.indices[i]
                out[v * 3] += target.deltas[i * 3] * weight
                out[v * 3 + 1] += target.deltas[i * 3 + 1] * weight
                out[v * 3 + 2] += target.deltas[i * 3 + 2] * weight
            }
        }
        return out
    }

    /** Sorted indices of the vertices referenced by rings (for fast measuring). */
    private val ringVertices: IntArray by lazy {
        (maleRings.values + femaleRings.values).flatMap { ring ->
            ring.a.toList() + ring.b.toList()
        }.toSortedSet().toIntArray()
    }
    private val slotOf: Map<Int, Int> by lazy {
        ringVertices.withIndex().associate { (slot, v) -> v to slot }
    }
    /** Targets restricted to the ring vertices, indexed by slot. */
    private val ringTargets: Map<String, Pair<IntArray, FloatArray>> by lazy {
        targets.mapValues { (_, t) ->
            val idx = ArrayList<Int>(); val dl = ArrayList<Float>()
            for (i in t.indices.indices) {
                // Deltas for vertices outside the rings are dropped; one slot is kept per kept
                // delta triplet.
                val slot = slotOf[t.indices[i]] ?: continue
                idx.add(slot)
                dl.add(t.deltas[i * 3]); dl.add(t.deltas[i * 3 + 1]); dl.add(t.deltas[i * 3 + 2])
            }
            idx.toIntArray() to dl.toFloatArray()
        }
    }

    /** Just the ring-vertex positions of a shaped body, slot-compressed (fast). */
    private fun ringPositions(build: Build, local: Map<String, Float>): FloatArray {
        val pos = FloatArray(ringVertices.size * 3)
        ringVertices.forEachIndexed { slot, v ->
            pos[slot * 3] = base[v * 3]; pos[slot * 3 + 1] = base[v * 3 + 1]; pos[slot * 3 + 2] = base[v * 3 + 2]
        }
        // This must stay in step with shape (without the kit targets), so measurements match the
        // unclothed mesh at these vertices.
        for ((name, weight) in macroWeights(build) + localWeights(local)) {
            if (weight <= 1e-4f) continue
            val (indices, deltas) = ringTargets[name] ?: continue
            for (i in indices.indices) {
                pos[indices[i] * 3] += deltas[i * 3] * weight
                pos[indices[i] * 3 + 1] += deltas[i * 3 + 1] * weight
                pos[indices[i] * 3 + 2] += deltas[i * 3 + 2] * weight
            }
        }
        return pos
    }

    /** Site circumferences (cm) of a shaped body: hull perimeters of the cross-section rings. */
    fun measure(build: Build, local: Map<String, Float>): Map<MeasurementSite, Double> {
        val v = ringPositions(build, local)
        // A build at exactly 0.5 uses the male rings.
        val female = build.male < 0.5f
        val rings = rings(female)
        return rings.mapValues { (_, ring) ->
            val pts = FloatArray(ring.t.size * 3)
            for (i in ring.t.indices) {
                // getValue cannot fail here, because ringVertices collects every a and b of both
                // ring sets.
                val a = slotOf.getValue(ring.a[i]) * 3
                val b = slotOf.getValue(ring.b[i]) * 3
                val w = ring.t[i]
                for (axis in 0..2) pts[i * 3 + axis] = v[a + axis] * (1 - w) + v[b + axis] * w
            }
            hullPerimeter(pts, ring.normal) * 10.0   // scaled to cm
        }
    }

    /**
     * Grid search over (weight, muscle) for the given gender, minimising the weighted
     * squared error against [goal]; sites the model doesn't measure count as matched.
     */
    fun fitBuild(goal: Map<MeasurementSite, Double>, male: Boolean): Build {
        val malev = if (male) 1f else 0f
        var best: Pair<Double, Build>? = null
        // 10 weight values (0.1 to 1.0) by 9 muscle values (0.2 to 1.0) make 90 measure calls. On
        // a tie, the earlier candidate stays.
        for (i in 0 until 10) {
            val weight = i * 0.1f + 0.1f
            for (j in 0 until 9) {
                val muscle = j * 0.1f + 0.2f
                val candidate = Build(malev, weight, muscle)
                val measured = measure(candidate, emptyMap())
                val error = goal.map { (site, value) ->
                    fitWeight(site) * (((measured[site] ?: value) - value).pow(2))
                }.sum()
                if (best == null || error < best.first) best = error to candidate
            }
        }
        return best?.second ?: Build(malev, 0.5f, 0.5f)
    }

    /**
     * Fit the local shape modifiers (see [SITE_TARGETS]) to the remaining measurements
     * on top of [build]: a few damped Gauss-Newton rounds over a finite-difference
     * Jacobian (each evaluation deforms only the ring vertices, so it's cheap).
     */
    fun fitLocal(
        goal: Map<MeasurementSite, Double>,
        build: Build,
        rounds: Int = 6,
    ): Map<String, Float> {
        // Left and right sites share a target, so one variable drives both; sorting fixes the
        // column order.
        val names = goal.keys.mapNotNull { SITE_TARGETS[it] }.toSortedSet().toList()
        // Every goal site gives a row, including sites with no target of their own, such as
        // abdomen at weight 0.3.
        val sites = goal.keys.sortedBy { it.rawValue }
        if (names.isEmpty()) return emptyMap()
        // All strengths start at 0, which localWeights drops, so the first base measures the build
        // alone.
        val x = names.associateWith { 0f }.toMutableMap()
        val step = 0.10f
        repeat(rounds) {
            val base = measure(build, x)
            val jacobian = Array(sites.size) { DoubleArray(names.size) }
            names.forEachIndexed { j, name ->
                val bumped = x.toMutableMap()
                bumped[name] = (bumped[name] ?: 0f) + step
                val m = measure(build, bumped)
                // Uses a forward difference of 0.10 per strength. Rows are scaled by
                // sqrt(fitWeight) so the solve minimises the same weighted squared error as
                // fitBuild.
                sites.forEachIndexed { i, s ->
                    jacobian[i][j] = ((m[s] ?: 0.0) - (base[s] ?: 0.0)) / step.toDouble() *
                        sqrt(fitWeight(s))
                }
            }
            // A site the model doesn't measure has zero residual.
            val residual = sites.map { s -> (goal.getValue(s) - (base[s] ?: goal.getValue(s))) * sqrt(fitWeight(s)) }
            // Normal equations (JTJ + lambda I) dx = J' r, solved by Gaussian elimination.
            val a = Array(names.size) { DoubleArray(names.size) }
            val g = DoubleArray(names.size)
            for (p in names.indices) {
                for (q in names.indices) {
                    var s = 0.0
                    for (i in sites.indices) s += jacobian[i][p] * jacobian[i][q]
                    a[p][q] = s
                }
                // Adding 0.5 to the diagonal keeps the system solvable when a column is all zero,
                // and it shortens the steps.
                a[p][p] += 0.5   // damping
                var s = 0.0
                for (i in sites.indices) s += jacobian[i][p] * residual[i]
                g[p] = s
            }
            val dx = solve(a, g)
            // Strengths are clamped to ±1.6 after each round.
            names.forEachIndexed { j, name -> x[name] = (x.getValue(name) + dx[j].toFloat()).coerceIn(-1.6f, 1.6f) }
        }
        return x
    }

    /**
     * Stretch the mesh vertically to [proportions]: the leg, torso and head segments
     * between the sole, crotch, neck and top landmarks are scaled piecewise linearly to
     * the stature, using the inseam and upper-body lengths where they are plausible.
     * Girths are left untouched.
     */
    fun posed(v: FloatArray, proportions: BodyProportions): FloatArray {
        val female = proportions.female
        val sole = landmark("sole", female) ?: -8.18f
        val crotch = landmark("crotch", female) ?: 0.32f
        val neck = landmark("neck", female) ?: 6.55f
        val top = landmark("top", female) ?: 9.3f
        val stature = proportions.stature.toFloat() / 10f
        // With the fallback landmarks the mesh spans 17.48 units. A stature of 1748 gives 174.8
        // and scale 10, so leg is 85, torso 62.3 and rest 27.5.
        val scale = stature / (top - sole)
        var leg = (crotch - sole) * scale
        var torso = (neck - crotch) * scale
        val height = stature * 10.0
        // height equals proportions.stature again, so inseam and upper body share its units. The
        // inseam counts only between 35% and 55% of height, and the upper body only between 25%
        // and 50%.
        proportions.inseam?.let { if (it <= 0.55 * height && 0.35 * height <= it) leg = it.toFloat() / 10f }
        proportions.upperBody?.let { ub ->
            if (ub <= height * 0.5 && 0.25 * height <= ub) torso = ub.toFloat() / 10f
        }
        var rest = stature - leg - torso
        // If the overrides leave under 10% for the head, its proportional length is used instead,
        // and the total no longer equals stature.
        if (rest < stature * 0.1f)
            rest = (top - neck) * scale
        val out = v.copyOf()
        val n = v.size / 3
        for (i in 0 until n) {
            val y = v[i * 3 + 1]
            // The segments join at the crotch and neck, and the sole maps to y = 0.
            out[i * 3 + 1] = when {
                y < crotch -> (y - sole) / (crotch - sole) * leg
                y < neck -> leg + (y - crotch) / (neck - crotch) * torso
                else -> leg + torso + (y - neck) / (top - neck) * rest
            }
        }
        return out
    }

    /**
     * Front-view anchor per ring, in cm: an extreme x of the ring and its mean height,
     * measured down from the top of the mesh.
     */
    fun anchors(v: FloatArray, female: Boolean): Map<MeasurementSite, Vec2> {
        val n = v.size / 3
        var maxY = -Float.MAX_VALUE
        for (i in 0 until n) maxY = maxOf(maxY, v[i * 3 + 1])
        val out = mutableMapOf<MeasurementSite, Vec2>()
        for ((site, ring) in rings(female)) {
            var maxX = -Float.MAX_VALUE
            var minX = Float.MAX_VALUE
            var sumY = 0f
            for (i in ring.t.indices) {
                val a = ring.a[i] * 3
                val b = ring.b[i] * 3
                val w = ring.t[i]
                val x = v[a] * (1 - w) + v[b] * w
                sumY += v[a + 1] * (1 - w) + v[b + 1] * w
                maxX = maxOf(maxX, x)
                minX = minOf(minX, x)
            }
            // An empty ring gives a NaN height and an x of ±Float.MAX_VALUE.
            val y = sumY / ring.t.size
            // Torso sites take the ring's largest x, all others its smallest.
            val diameterX = if (site in BodyComparison.TORSO) maxX else minX
            out[site] = Vec2(diameterX * 10.0, (maxY - y) * 10.0)
        }
        return out
    }

    /**
     * Front-view silhouette in cm, same frame as [anchors] (y down from the top of the
     * mesh): the triangles are rasterised onto a grid of [cell]-sized squares and the
     * boundary is traced from the first filled cell, then smoothed and thinned.
     */
    fun frontOutline(v: FloatArray, cell: Float = 0.06f): BodyContour? {
        val n = v.size / 3
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until n) {
            val x = v[i * 3]; val y = v[i * 3 + 1]
            minX = minOf(minX, x); maxX = maxOf(maxX, x)
            minY = minOf(minY, y); maxY = maxOf(maxY, y)
        }
        // Two cells of padding keep every filled cell off the grid border, so the trace never has
        // to step outside.
        val pad = 2 * cell
        val ox = minX - pad; val oy = maxY + pad   // top of the mesh (grid y flips)
        val cols = ((maxX + pad - ox) / cell).toInt() + 1
        val rows = ((oy - (minY - pad)) / cell).toInt() + 1
        val grid = BooleanArray(cols * rows)
        val px = FloatArray(3); val py = FloatArray(3)
        var t = 0
        while (t < triangles.size) {
            for (k in 0 until 3) {
                // Triangle corners index render vertices; renderSource maps them into v, which
                // holds measurement vertices.
                val s = renderSource[triangles[t + k]] * 3
                px[k] = (v[s] - ox) / cell
                py[k] = (oy - v[s + 1]) / cell
            }
            t += 3
            // Triangles seen edge-on from the front have near-zero area and are skipped.
            if (abs(edge(px[0], py[0], px[1], py[1], px[2], py[2])) <= 1e-6f) continue
            val x0 = maxOf(0, minOf(px[0], px[1], px[2]).toInt())
            val x1 = minOf(cols - 1, maxOf(px[0], px[1], px[2]).toInt() + 1)
            val y0 = maxOf(0, minOf(py[0], py[1], py[2]).toInt())
            val y1 = minOf(rows - 1, maxOf(py[0], py[1], py[2]).toInt() + 1)
            for (gy in y0..y1) for (gx in x0..x1) {
                val cx = gx + 0.5f; val cy = gy + 0.5f
                val a = edge(px[1], py[1], px[2], py[2], cx, cy)
                val b = edge(px[2], py[2], px[0], py[0], cx, cy)
                val c = edge(px[0], py[0], px[1], py[1], cx, cy)
                // A cell centre is filled when all three edge signs agree in either direction, so
                // triangles count whatever their winding. Centres lying exactly on an edge count
                // as inside.
                if ((a >= 0 && b >= 0 && c >= 0) || (a <= 0 && b <= 0 && c <= 0))
                    grid[gy * cols + gx] = true
            }
        }
        // Trace the boundary through the 8-neighbourhood, then smooth and thin it.
        val dirs = arrayOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
        fun filled(x: Int, y: Int) = x >= 0 && y >= 0 && x < cols && y < rows && grid[y * cols + x]
        // The grid is row-major, so the start is the leftmost cell of the topmost filled row and
        // nothing filled lies above it or to its left. The result is null when no triangle covered
        // any cell centre.
        val start = grid.indexOfFirst { it }
        if (start < 0) return null
        var x = start % cols; var y = start / cols
        val sx = x; val sy = y
        var dir = 7
        val boundary = ArrayList<Pair<Int, Int>>()
        do {
            boundary.add(x to y)
            var moved = false
            for (k in 0 until 8) {
                // Direction indices run clockwise on screen because grid y grows downward. (dir +
                // 6) % 8 backs up two steps, or 90 degrees, from the last move, so the search hugs
                // the outside of the shape.
                val d = (dir + 6 + k) % 8   // continue from the backtrack direction
                val nx = x + dirs[d].first; val ny = y + dirs[d].second
                if (filled(nx, ny)) { x = nx; y = ny; dir = d; moved = true; break }
            }
            // Tracing stops on an isolated single cell, and the size guard ends it if it never
            // returns to the start.
            if (!moved || boundary.size > grid.size) break
        } while (x != sx || y != sy)
        val smooth = ArrayList<Pair<Double, Double>>(boundary.size)
        val m = boundary.size
        for (i in 0 until m) {
            var ax = 0.0; var ay = 0.0
            // This is a circular 9-point moving average. The double modulo wraps negative offsets:
            // i = 0, k = -4 and m = 100 give index 96.
            for (k in -4..4) { val p = boundary[((i + k) % m + m) % m]; ax += p.first; ay += p.second }
            smooth.add(ax / 9 to ay / 9)
        }
        // Keep every step-th point of the smoothed contour.
        val step = maxOf(1, m / 360)
        val out = ArrayList<Vec2>()
        for (i in 0 until m step step) {
            val p = smooth[i]
            // Cell centres map back to model coordinates, and y is then taken down from maxY to
            // match anchors, times 10 for cm.
            out.add(Vec2(
                (ox + (p.first + 0.5) * cell) * 10.0,
                (maxY - (oy - (p.second + 0.5) * cell)) * 10.0,
            ))
        }
        return BodyContour.smoothClosed(out)
    }

    /**
     * Twice the signed area of abc; its sign tells which side of ab the point c lies on.
     */
    private fun edge(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Float =
        (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)

    companion object {
        /** Goal measurement site -> the local target that controls it. */
        val SITE_TARGETS: Map<MeasurementSite, String> = mapOf(
            MeasurementSite.NECK to "neck-circ",
            MeasurementSite.SHOULDERS to "shoulder-dist",
            MeasurementSite.CHEST to "bust-circ",
            MeasurementSite.WAIST to "waist-circ",
            MeasurementSite.HIPS to "hips-circ",
            MeasurementSite.BICEPS_LEFT to "upperarm-circ",
            MeasurementSite.BICEPS_RIGHT to "upperarm-circ",
            MeasurementSite.THIGH_LEFT to "thigh-circ",
            MeasurementSite.THIGH_RIGHT to "thigh-circ",
            MeasurementSite.CALF_LEFT to "calf-circ",
            MeasurementSite.CALF_RIGHT to "calf-circ",
        )

        fun fitWeight(site: MeasurementSite): Double =
            if (site == MeasurementSite.ABDOMEN) 0.3 else 1.0

        /** Reads a GBBM version 1 body model file (little-endian). */
        fun decode(bytes: ByteArray): BodyModel {
            // Truncated input ends in a BufferUnderflowException from ByteBuffer.
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4); buf.get(magic)
            // The magic is checked before the version, and either mismatch throws
            // IllegalArgumentException.
            require(magic.toString(Charsets.US_ASCII) == "GBBM" && buf.int == 1) {
                "Not a body model file"
            }
            val vertexCount = buf.int
            val base = FloatArray(vertexCount * 3) { buf.float }
            // Indices are unsigned 16-bit, so a mesh addresses at most 65536 vertices.
            fun u16() = buf.short.toInt() and 0xffff
            val renderCount = buf.int
            val renderSource = IntArray(renderCount) { u16() }
            val uv = FloatArray(renderCount * 2) { buf.float }
            val triangleCount = buf.int
            val triangles = IntArray(triangleCount * 3) { u16() }
            // Names carry a one-byte length, so they are at most 255 UTF-8 bytes.
            fun name(): String { val l = buf.get().toInt() and 0xff; val b = ByteArray(l); buf.get(b); return String(b, Charsets.UTF_8) }
            val targets = HashMap<String, Target>()
            repeat(buf.int) {
                val tName = name()
                val count = buf.int
                val indices = IntArray(count) { u16() }
                val deltas = FloatArray(count * 3) { half(u16()) }
                // A repeated target name replaces the earlier one.
                targets[tName] = Target(indices, deltas)
            }
            val maleRings = LinkedHashMap<MeasurementSite, Ring>()
            val femaleRings = LinkedHashMap<MeasurementSite, Ring>()
            repeat(buf.int) {
                val rName = name()
                val normal = FloatArray(3) { buf.float }
                val count = buf.int
                val start = IntArray(count) { u16() }; val end = IntArray(count) { u16() }
                val weights = FloatArray(count) { buf.float }
                val ring = Ring(normal, start, end, weights)
                // Ring names with the female- prefix go to the female set, and names matching no
                // site are dropped. LinkedHashMap keeps file order for measure and anchors.
                if (rName.startsWith("female-")) {
                    MeasurementSite.entries.firstOrNull { it.rawValue == rName.removePrefix("female-") }
                        ?.let { femaleRings[it] = ring }
                } else {
                    MeasurementSite.entries.firstOrNull { it.rawValue == rName }
                        ?.let { maleRings[it] = ring }
                }
            }
            val landmarks = HashMap<String, Float>()
            repeat(buf.int) { landmarks[name()] = buf.float }
            return BodyModel(base, renderSource, uv, triangles, targets, maleRings, femaleRings, landmarks)
        }

        // Expands an IEEE 754 half (1 sign, 5 exponent, 10 mantissa bits) to a float. 112 is the
        // gap between the float and half exponent biases (127 - 15), so 0x3C00 (exponent 15,
        // mantissa 0) becomes float exponent 127, which is 1.0f.
        internal fun half(h: Int): Float {
            val sign = (h ushr 15) shl 31
            var exp = (h ushr 10) and 0x1f
            var mant = h and 0x3ff
            val bits = when (exp) {
                // Subnormal halves are normalised by shifting the mantissa until the implicit
                // 0x400 bit appears, lowering the exponent once per shift. A zero mantissa keeps
                // only the sign, which gives a signed zero.
                0 -> if (mant == 0) sign else run {
                    exp = 1
                    while ((mant and 0x400) == 0) { mant = mant shl 1; exp -= 1 }
                    sign or ((exp + 112) shl 23) or ((mant and 0x3ff) shl 13)
                }
                // Exponent 31 keeps infinity and NaN, and any NaN payload moves into the high
                // mantissa bits.
                31 -> sign or 0x7f800000 or (mant shl 13)
                else -> sign or ((exp + 112) shl 23) or (mant shl 13)
            }
            return Float.fromBits(bits)
        }

        /** Perimeter of the convex hull of a ring's 3D points projected to its plane. */
        internal fun hullPerimeter(points: FloatArray, normal: FloatArray): Float {
            val n = normalize(normal)
            // The helper axis must not be near-parallel to the normal, or the cross product would
            // collapse.
            val helper = if (abs(n[2]) < 0.9f) floatArrayOf(0f, 0f, 1f) else floatArrayOf(1f, 0f, 0f)
            val u = normalize(cross(n, helper))
            val w = cross(n, u)
            val count = points.size / 3
            // Two points or fewer give 0.
            if (count <= 2) return 0f
            val pts = (0 until count).map { i ->
                val x = points[i * 3]; val y = points[i * 3 + 1]; val z = points[i * 3 + 2]
                floatArrayOf(u[0] * x + u[1] * y + u[2] * z, x * w[0] + y * w[1] + z * w[2])
            }.sortedWith { p, q -> if (p[0] == q[0]) p[1].compareTo(q[1]) else p[0].compareTo(q[0]) }
            fun cross2(o: FloatArray, a: FloatArray, b: FloatArray) =
                (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0])
            val lower = ArrayList<FloatArray>()
            for (p in pts) {
                // Builds a monotone-chain hull; popping on <= 0 drops collinear points so they add
                // no length.
                while (lower.size >= 2 && cross2(lower[lower.size - 2], lower[lower.size - 1], p) <= 0) lower.removeAt(lower.size - 1)
                lower.add(p)
            }
            val upper = ArrayList<FloatArray>()
            for (p in pts.asReversed()) {
                while (upper.size >= 2 && cross2(upper[upper.size - 2], upper[upper.size - 1], p) <= 0) upper.removeAt(upper.size - 1)
                upper.add(p)
            }
            // Each chain's last point is the other chain's first, so it is dropped once.
            val hull = lower.dropLast(1) + upper.dropLast(1)
            var perimeter = 0f
            for (i in hull.indices) {
                val a = hull[i]; val b = hull[(i + 1) % hull.size]
                perimeter += sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]))
            }
            return perimeter
        }

        private fun cross(a: FloatArray, b: FloatArray) = floatArrayOf(
            a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])
        private fun normalize(a: FloatArray): FloatArray {
            val l = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
            // A zero vector is returned as is.
            return if (l > 0) floatArrayOf(a[0] / l, a[1] / l, a[2] / l) else a
        }

        /** Dense Gaussian elimination with partial pivoting. */
        internal fun solve(a: Array<DoubleArray>, b: DoubleArray): DoubleArray {
            val n = b.size
            // Works on copies, so the caller's matrix and vector are left as passed.
            val m = a.map { it.copyOf() }.toTypedArray()
            val r = b.copyOf()
            for (i in 0 until n) {
                var pivot = i
                for (k in i + 1 until n) if (abs(m[pivot][i]).compareTo(abs(m[k][i])) < 0) pivot = k
                // A column with no usable pivot is skipped, and its unknown stays 0 in back
                // substitution, so that direction gets no step.
                if (abs(m[pivot][i]) < 1e-12) continue
                run { val t = m[i]; m[i] = m[pivot]; m[pivot] = t }
                run { val t = r[i]; r[i] = r[pivot]; r[pivot] = t }
                for (k in i + 1 until n) {
                    val factor = m[k][i] / m[i][i]
                    for (c in i until n) m[k][c] -= factor * m[i][c]
                    r[k] -= factor * r[i]
                }
            }
            val x = DoubleArray(n)
            for (i in n - 1 downTo 0) {
                if (abs(m[i][i]) <= 1e-12) continue
                var sum = 0.0
                for (c in i + 1 until n) sum += m[i][c] * x[c]
                x[i] = (r[i] - sum) / m[i][i]
            }
            return x
        }
    }
}
