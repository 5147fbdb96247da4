/*
 * Builds the flat vertex, normal, colour and index arrays that a BodyFrame renders from fitted
 * body geometry. build appends the body, and for female bodies the optional hair, through addMesh.
 * Both parts share one growing set of lists, and each part's indices are offset by the vertices
 * already added. build then finds the winding of the combined shell from its signed volume about
 * the centroid. When the shell winds inward, it negates every normal and sets flip so BodyFrame
 * reverses its culling test.
 */
package com.lorroto.android.ui.history

import android.content.Context
import android.graphics.Bitmap
import com.lorroto.core.BodyModel
import com.lorroto.core.FittedBodies
import kotlin.math.sqrt

class BodyMesh(
    val positions: FloatArray,
    val normals: FloatArray,
    val colors: IntArray,
    val triangles: IntArray,
    val flip: Boolean,
) {
    /**
     * There is one colour per vertex, so the colour count doubles as the vertex count.
     */
    val vertexCount: Int get() = colors.size

    companion object {
        /**
         * Fallback vertex colours, used when the matching texture bitmap cannot be loaded.
         */
        private const val SKIN = -0x8b8b88
        private const val HAIR = -0xd4dbe0

        fun build(context: Context, model: BodyModel, body: FittedBodies.Body): BodyMesh {
            val fitted = body.vertices
            val skin = BodyAssets.bitmap(context, if (body.female) "BodyKitFemale.png" else "BodyKit.png")
            val positions = ArrayList<Float>()
            val normals = ArrayList<Float>()
            val colors = ArrayList<Int>()
            val triangles = ArrayList<Int>()
            addMesh(colors, positions, normals, triangles, fitted, model.renderSource, model.uv, model.triangles, skin, SKIN, false)
            if (body.female) {
                val hair = BodyAssets.hair(context)
                // Any exception while converting or appending the hair is caught here, so build
                // still returns the body without it.
                if (hair != null) runCatching {
                    // Flattens the per-vertex pairs into u, v order; for example, element 5 is
                    // uv[2][1].
                    val uv = FloatArray(hair.uv.size * 2) { hair.uv[it / 2][it % 2].toFloat() }
                    addMesh(colors, positions, normals, triangles, hair.fitted(fitted), hair.renderSource.toIntArray(), uv, hair.triangles.toIntArray(), BodyAssets.bitmap(context, "BodyHair.png"), HAIR, true)
                }
            }
            val vertices = positions.toFloatArray()
            val centre = FloatArray(3)
            // Centroid of all appended vertices: x, y and z are accumulated by i % 3, then divided
            // by the vertex count.
            for (i in vertices.indices) centre[i % 3] += vertices[i]
            for (i in centre.indices) centre[i] /= vertices.size / 3f
            val shell = triangles.toIntArray()
            // A negative signed volume means the triangles wind inward, so normals and culling get flipped.
            var signedVolume = 0.0
            for (t in shell.indices step 3) {
                val ax = vertices[shell[t] * 3] - centre[0]
                val ay = vertices[shell[t] * 3 + 1] - centre[1]
                val az = vertices[shell[t] * 3 + 2] - centre[2]
                val ex = vertices[shell[t + 1] * 3] - vertices[shell[t] * 3]
                val ey = vertices[shell[t + 1] * 3 + 1] - vertices[shell[t] * 3 + 1]
                val ez = vertices[shell[t + 1] * 3 + 2] - vertices[shell[t] * 3 + 2]
                val fx = vertices[shell[t + 2] * 3] - vertices[shell[t] * 3]
                val fy = vertices[shell[t + 2] * 3 + 1] - vertices[shell[t] * 3 + 1]
                val fz = vertices[shell[t + 2] * 3 + 2] - vertices[shell[t] * 3 + 2]
                // Each term is (a − centre) · (e × f), which is six times the signed volume of the
                // tetrahedron from the centroid to the face; only the sign of the total is used.
                signedVolume += (ey * fz - ez * fy) * ax + (ez * fx - ex * fz) * ay + (ex * fy - ey * fx) * az
            }
            val flip = signedVolume < 0
            val outward = normals.toFloatArray()
            if (flip) for (i in outward.indices) outward[i] = -outward[i]
            return BodyMesh(vertices, outward, colors.toIntArray(), shell, flip)
        }

        private fun addMesh(
            colors: ArrayList<Int>,
            positions: ArrayList<Float>,
            normals: ArrayList<Float>,
            triangles: ArrayList<Int>,
            fitted: FloatArray,
            renderSource: IntArray,
            uv: FloatArray,
            shell: IntArray,
            bitmap: Bitmap?,
            fallback: Int,
            transparent: Boolean,
        ) {
            // Vertex offset of this part within the shared lists, added to its local triangle
            // indices below.
            val start = colors.size
            // Area-weighted face normals summed per source vertex.
            val sums = FloatArray(fitted.size)
            var face = 0
            while (face < shell.size) {
                val a = renderSource[shell[face]]
                val b = renderSource[shell[face + 1]]
                val c = renderSource[shell[face + 2]]
                face += 3
                val ex = fitted[b * 3] - fitted[a * 3]
                val ey = fitted[b * 3 + 1] - fitted[a * 3 + 1]
                val ez = fitted[b * 3 + 2] - fitted[a * 3 + 2]
                val fx = fitted[c * 3] - fitted[a * 3]
                val fy = fitted[c * 3 + 1] - fitted[a * 3 + 1]
                val fz = fitted[c * 3 + 2] - fitted[a * 3 + 2]
                val cx = ey * fz - ez * fy
                val cy = ez * fx - ex * fz
                val cz = ex * fy - ey * fx
                for (source in intArrayOf(a, b, c)) {
                    sums[source * 3] += cx
                    sums[source * 3 + 1] += cy
                    sums[source * 3 + 2] += cz
                }
            }
            val vertexAlpha = IntArray(renderSource.size)
            for (i in renderSource.indices) {
                val source = renderSource[i]
                positions.add(fitted[source * 3])
                positions.add(fitted[source * 3 + 1])
                positions.add(fitted[source * 3 + 2])
                val x = sums[source * 3]
                val y = sums[source * 3 + 1]
                val z = sums[source * 3 + 2]
                val length = sqrt(x * x + y * y + z * z)
                // A source vertex with no faces, or only degenerate ones, gets an up-pointing
                // normal instead of a division by zero.
                if (length > 1e-6f) {
                    normals.add(x / length)
                    normals.add(y / length)
                    normals.add(z / length)
                } else {
                    normals.add(0f)
                    normals.add(1f)
                    normals.add(0f)
                }
                val color = bitmap?.let { bitmap ->
                    val px = (uv[i * 2].coerceIn(0f, 1f) * (bitmap.width - 1)).toInt()
                    val py = (uv[i * 2 + 1].coerceIn(0f, 1f) * (bitmap.height - 1)).toInt()
                    bitmap.getPixel(px, py)
                } ?: fallback
                // The sampled alpha (0–255) is kept only for the triangle filter; the stored
                // colour is forced opaque.
                vertexAlpha[i] = (color ushr 24)
                colors.add(color or (0xFF shl 24))
            }
            // For textured transparent parts, skip triangles whose three corners are all mostly transparent.
            var t = 0
            while (t < shell.size) {
                // A triangle is dropped only when all three corners have alpha below 90;
                // untextured or non-transparent parts keep every triangle.
                if (!transparent || bitmap == null || !(0..2).all { vertexAlpha[shell[t + it]] < 90 }) {
                    triangles.add(start + shell[t])
                    triangles.add(start + shell[t + 1])
                    triangles.add(start + shell[t + 2])
                }
                t += 3
            }
        }
    }
}
