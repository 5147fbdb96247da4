package com.lorroto.core

import kotlin.math.max
import kotlin.math.min

/** A closed contour drawn as smooth cubic segments. */
data class BodyContour(val start: Vec2, val segments: List<Segment>) {
    data class Segment(val c1: Vec2, val c2: Vec2, val to: Vec2)

    data class Bounds(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
        val width: Double get() = maxX - minX
        val height: Double get() = maxY - minY
        fun union(other: Bounds) = Bounds(min(minX, other.minX), min(minY, other.minY), max(maxX, other.maxX), max(maxY, other.maxY))
    }

    /** Box over the start point and every segment's control and end points. A Bezier curve stays within the hull of its control points, so this bounds the drawn curve, possibly a little generously. */
    val bounds: Bounds
        get() {
            // This list always holds start, so minOf and maxOf never see an empty list.
            val all = listOf(start) + segments.flatMap { listOf(it.c1, it.c2, it.to) }
            return Bounds(all.minOf { it.x }, all.minOf { it.y }, all.maxOf { it.x }, all.maxOf { it.y })
        }

    companion object {
        /** Catmull-Rom smoothing through the points so edges curve rather than facet; null for fewer than three points. */
        fun smoothClosed(points: List<Vec2>): BodyContour? {
            val n = points.size
            if (n <= 2) return null
            return BodyContour(
                start = points[0],
                segments = (0 until n).map { i ->
                    val p0 = points[(i - 1 + n) % n]
                    val p1 = points[i]
                    val p2 = points[(i + 1) % n]
                    val p3 = points[(i + 2) % n]
                    // One sixth of the neighbour span turns the Catmull-Rom tangent into Bezier
                    // control points. Example: p0=(0,0), p1=(1,0), p2=(2,0) gives c1 = (1.333, 0).
                    Segment(
                        c1 = Vec2(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6),
                        c2 = Vec2(p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6),
                        to = p2,
                    )
                },
            )
        }
    }
}
