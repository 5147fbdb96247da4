/*
 * Loads body silhouette geometry from a bundled JSON asset and exposes it as Compose paths, keyed
 * by gender and view. get lazily builds one shared instance: load decodes the JSON into the Raw
 * classes, turns each RawSide into a Side by parsing its SVG path strings, and stores the four
 * Sides in a map that side reads. slugMuscles links part slugs to Muscle values; two slugs can
 * share a muscle ("abs" and "obliques"), and one slug can cover two ("upper-back").
 */
package com.lorroto.android.ui.common

import android.content.Context
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asComposePath
import androidx.core.graphics.PathParser
import com.lorroto.core.BodyGender
import com.lorroto.core.Muscle
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The body silhouette, loaded from `assets/body.json`: a `viewBox` plus SVG path
 * data for the outline and for every individual muscle part.
 *
 * Four sides in all: male/female × front/back.
 */
class BodyArt private constructor(
    private val sides: Map<Pair<BodyGender, BodyView>, Side>,
) {

    /**
     * The slug is the key for slugMuscles, and the path is drawn in its Side's viewBox
     * coordinates.
     */
    class Part(
        val slug: String,
        val path: Path,
    )

    /**
     * One body outline and all of its muscle parts, in a shared coordinate space.
     */
    class Side(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val outline: Path,
        val parts: List<Part>,
    )

    /**
     * The map key is built as gender to view, the reverse of the parameter order. getValue would
     * throw for an absent pair, but load always fills all four combinations.
     */
    fun side(view: BodyView, gender: BodyGender): Side =
        sides.getValue(gender to view)

    companion object {

        /**
         * Which [Muscle]s each part slug stands for.
         */
        val slugMuscles: Map<String, List<Muscle>> = mapOf(
            "chest" to listOf(Muscle.CHEST),
            "deltoids" to listOf(Muscle.SHOULDERS),
            "biceps" to listOf(Muscle.BICEPS),
            "triceps" to listOf(Muscle.TRICEPS),
            "forearm" to listOf(Muscle.FOREARMS),
            "abs" to listOf(Muscle.ABDOMINALS),
            "obliques" to listOf(Muscle.ABDOMINALS),
            "quadriceps" to listOf(Muscle.QUADRICEPS),
            "adductors" to listOf(Muscle.ADDUCTORS),
            "calves" to listOf(Muscle.CALVES),
            "hamstring" to listOf(Muscle.HAMSTRINGS),
            "gluteal" to listOf(Muscle.GLUTES),
            "abductors" to listOf(Muscle.ABDUCTORS),
            "upper-back" to listOf(Muscle.LATS, Muscle.MIDDLE_BACK),
            "lower-back" to listOf(Muscle.LOWER_BACK),
            "trapezius" to listOf(Muscle.TRAPS),
            "neck" to listOf(Muscle.NECK),
        )

        /**
         * Volatile lets a thread see an instance that another thread published, without taking the
         * lock.
         */
        @Volatile
        private var shared: BodyArt? = null

        /** Loaded once and kept. */
        fun get(context: Context): BodyArt =
            shared ?: synchronized(this) {
                // The second check inside the lock means concurrent first callers parse the asset
                // only once. If load throws, shared stays null and the next call tries again.
                shared ?: load(context).also { shared = it }
            }

        private fun load(context: Context): BodyArt {
            // The whole asset is read into one string, and use closes the reader. Unknown JSON
            // keys are skipped, but missing ones fail decoding.
            val root = Json { ignoreUnknownKeys = true }.decodeFromString(
                RawBody.serializer(),
                context.assets.open("body.json").bufferedReader().use { it.readText() },
            )
            return BodyArt(
                mapOf(
                    (BodyGender.MALE to BodyView.FRONT) to root.male.front.toSide(),
                    (BodyGender.MALE to BodyView.BACK) to root.male.back.toSide(),
                    (BodyGender.FEMALE to BodyView.FRONT) to root.female.front.toSide(),
                    (BodyGender.FEMALE to BodyView.BACK) to root.female.back.toSide(),
                ),
            )
        }

        private fun RawSide.toSide(): Side {
            // The list is destructured positionally, so [0, 0, 100, 200] gives x=0, y=0, width=100
            // and height=200. Any elements after the fourth are ignored.
            val (x, y, w, h) = viewBox
            return Side(
                x = x.toFloat(),
                y = y.toFloat(),
                width = w.toFloat(),
                height = h.toFloat(),
                outline = path(outline),
                parts = parts.map { Part(it.slug, path(it.d)) },
            )
        }

        private fun path(d: String): Path =
            PathParser.createPathFromPathData(d).asComposePath()
    }

    /**
     * The Raw classes mirror the JSON shape: male and female objects, each holding front and back
     * sides.
     */
    @Serializable
    private class RawBody(val male: RawGender, val female: RawGender)

    @Serializable
    private class RawGender(val front: RawSide, val back: RawSide)

    @Serializable
    private class RawSide(
        val viewBox: List<Double>,
        val outline: String,
        val parts: List<RawPart>,
    )

    @Serializable
    private class RawPart(val slug: String, val d: String)
}
