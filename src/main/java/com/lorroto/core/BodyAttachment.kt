/*
 * Fits an attachment mesh onto a body given as a flat xyz vertex array: decode builds the instance
 * from JSON, then fitted derives per-axis body size and places each attachment vertex.
 */
package com.lorroto.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class BodyAttachment(
    val bodyCount: Int,
    val sources: List<List<Int>>,
    val weights: List<List<Float>>,
    val offsets: List<List<Float>>,
    val scales: List<Scale>,
    val renderSource: List<Int>,
    val uv: List<List<Float>>,
    val triangles: List<Int>,
    val hiddenBodySources: List<Int>? = null
) {
    @Serializable
    class Scale(val sources: List<Int>, val distance: Float)

    // Each attachment vertex is a weighted blend of three body vertices plus an offset scaled per axis by the body's size.
    fun fitted(body: FloatArray): FloatArray {
        /**
         * Body vertices are packed xyz, so index v*3+axis reads one coordinate.
         */
        require(body.size == bodyCount * 3) { "Attachment requires the matching body topology" }
        val measured = FloatArray(3) { axis ->
            val scale = scales[axis]
            // Per-axis size is the gap between two reference vertices over their stored distance;
            // a gap of 0.5 over a distance of 0.25 gives 2.0, doubling offsets on that axis.
            Math.abs(body[scale.sources[0] * 3 + axis] - body[scale.sources[1] * 3 + axis]) / scale.distance
        }
        return FloatArray(sources.size * 3) { index ->
            val x = index / 3
            val axis = index % 3
            val s = sources[x]
            val w = weights[x]
            body[s[0] * 3 + axis] * w[0] +
                body[s[1] * 3 + axis] * w[1] +
                body[s[2] * 3 + axis] * w[2] +
                offsets[x][axis] * measured[axis]
        }
    }

    companion object {
        /**
         * Unknown JSON keys are skipped rather than failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
        fun decode(text: String): BodyAttachment =
            json.decodeFromString<BodyAttachment>(text)
    }
}
