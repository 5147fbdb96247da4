/*
 * Projects a BodyMesh to screen space for one turn angle and draws it as a list of vertex-coloured
 * triangles. prepare turns the mesh about the vertical axis, then projects and lights each vertex
 * into the reusable screen, depth and colors buffers. It then culls back faces and writes the
 * indices in painter's order, and draw hands those buffers to Canvas.drawVertices. prepare must
 * run before each draw, and its return value is the index count draw needs.
 */
package com.lorroto.android.ui.history

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.Arrays
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The buffers are sized once from the mesh given here, so prepare must receive a mesh no larger
 * than this one.
 */
internal class BodyFrame(mesh: BodyMesh) {
    var bitmap: Bitmap? = null
    val screen = FloatArray(mesh.vertexCount * 2)
    val depth = FloatArray(mesh.vertexCount)
    val rotated = FloatArray(mesh.vertexCount * 3)
    val colors = IntArray(mesh.vertexCount)
    val keys = LongArray(mesh.triangles.size / 3)
    val indices = ShortArray(mesh.triangles.size)
    val paint = Paint().apply { color = Color.WHITE }

    fun prepare(mesh: BodyMesh, angle: Float, width: Float, height: Float): Int {
        val cos = cos(angle)
        val sin = sin(angle)
        // Camera sits at (0, 9.6, 62) looking slightly downward along -z; forward, side and up form its basis.
        val forwardLength = sqrt(0.8000002f * 0.8000002f + 62f * 62f)
        val forwardX = 0f / forwardLength
        val forwardY = -0.8000002f / forwardLength
        val forwardZ = -62f / forwardLength
        val sideLength = sqrt(forwardZ * forwardZ + forwardX * forwardX)
        val sideX = -forwardZ / sideLength
        val sideZ = forwardX / sideLength
        val upX = forwardZ * 0f - sideZ * forwardY
        val upY = sideZ * forwardX - sideX * forwardZ
        val upZ = sideX * forwardY - forwardX * 0f
        // Focal length in pixels for a vertical half-field of 8.5 degrees, so a point 8.5° above
        // the view axis lands on the top edge.
        val focal = (height / 2f) / tan(8.5f * PI.toFloat() / 180f)
        for (vertex in 0 until mesh.vertexCount) {
            val source = vertex * 3
            val x = mesh.positions[source]
            val y = mesh.positions[source + 1]
            val z = mesh.positions[source + 2]
            // Rotation about the y axis by angle; y is unchanged, and the normals are turned the
            // same way below.
            val turnedX = x * cos + z * sin
            val turnedZ = -x * sin + z * cos
            rotated[source] = turnedX
            rotated[source + 1] = y
            rotated[source + 2] = turnedZ
            val fromEyeX = turnedX - 0f
            val fromEyeY = y - 9.6f
            val fromEyeZ = turnedZ - 62f
            // Depth along the view axis, clamped to 0.1 so vertices at or behind the eye cannot
            // divide by zero or flip sign.
            val depthValue = maxOf(0.1f, fromEyeX * forwardX + fromEyeY * forwardY + fromEyeZ * forwardZ)
            screen[vertex * 2] = width / 2 + (fromEyeX * sideX + fromEyeZ * sideZ) * focal / depthValue
            screen[vertex * 2 + 1] = height / 2 - (fromEyeX * upX + fromEyeY * upY + fromEyeZ * upZ) * focal / depthValue
            depth[vertex] = depthValue
            val normalX = mesh.normals[source]
            val normalY = mesh.normals[source + 1]
            val normalZ = mesh.normals[source + 2]
            val turnedNormalX = normalX * cos + normalZ * sin
            val turnedNormalZ = -normalX * sin + normalZ * cos
            val diffuse = maxOf(0f, -0.431f * turnedNormalX + 0.435f * normalY + 0.790f * turnedNormalZ)
            val fill = maxOf(0f, 0.505f * turnedNormalX + 0.199f * normalY - 0.840f * turnedNormalZ)
            val rim = maxOf(0f, -0.215f * turnedNormalX + 0.218f * normalY + 0.895f * turnedNormalZ)
            // Key and fill lights plus 0.38 ambient. Brightness can exceed 1: diffuse 1 with fill
            // 0 gives 1.28, which takes a channel of 200 to 256, and channel() clamps that to 255.
            val brightness = 0.9f * diffuse + 0.38f + fill * 0.55f
            val specular = rim.pow(12f) * 0.18f * 255f
            val original = mesh.colors[vertex]
            fun channel(shift: Int) = minOf(255f, ((original shr shift) and 0xFF) * brightness + specular).toInt()
            colors[vertex] = (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
        }
        // Drop back faces, then sort the rest far-to-near by summed depth (triangle index in the low 20 bits).
        var written = 0
        val winding = if (mesh.flip) -1f else 1f
        for (triangle in 0 until mesh.triangles.size / 3) {
            val a = mesh.triangles[triangle * 3]
            val b = mesh.triangles[triangle * 3 + 1]
            val c = mesh.triangles[triangle * 3 + 2]
            val ax = rotated[a * 3]
            val ay = rotated[a * 3 + 1]
            val az = rotated[a * 3 + 2]
            val ex = rotated[b * 3] - ax
            val ey = rotated[b * 3 + 1] - ay
            val ez = rotated[b * 3 + 2] - az
            val fx = rotated[c * 3] - ax
            val fy = rotated[c * 3 + 1] - ay
            val fz = rotated[c * 3 + 2] - az
            val cx = ey * fz - ez * fy
            val cy = ez * fx - ex * fz
            val cz = ex * fy - ey * fx
            // Triple product of the face normal with the vector from corner a to the eye at (0,
            // 9.6, 62) in rotated space. Degenerate or edge-on triangles give 0 and are dropped.
            val facing = winding * (cx * (0f - ax) + cy * (9.6f - ay) + cz * (62f - az))
            if (facing <= 0) continue
            // Depth is quantised to thousandths: a summed depth of 180.6 becomes 180600, shifted
            // left 20 bits. Triangle indices must stay below 2^20 to survive the 0xFFFFF mask, and
            // equal depths sort by index.
            keys[written++] = ((depth[a] + depth[b] + depth[c]) * 1000f).toLong().shl(20) or triangle.toLong()
        }
        Arrays.sort(keys, 0, written)
        var out = 0
        // keys is sorted ascending, so walking it backwards emits the deepest triangle first.
        for (i in written - 1 downTo 0) {
            val triangle = (keys[i] and 0xFFFFF).toInt()
            indices[out++] = mesh.triangles[triangle * 3].toShort()
            indices[out++] = mesh.triangles[triangle * 3 + 1].toShort()
            indices[out++] = mesh.triangles[triangle * 3 + 2].toShort()
        }
        return out
    }

    fun draw(canvas: Canvas, count: Int) {
        // The vertex count is passed as screen.size, two floats per vertex, and only the first
        // count indices written by prepare are drawn.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, screen.size, screen, 0, null, 0, colors, 0, indices, 0, count, paint)
    }
}
