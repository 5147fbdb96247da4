package com.lorroto.core

import java.text.Normalizer

/**
 * The exercise catalogue: queryable and searchable by muscle group,
 * arbitrary muscle sets and equipment, plus fuzzy names and aliases.
 */
class ExerciseLibrary(
    exercises: List<Exercise>,
    val legacyIds: Map<String, String> = emptyMap()
) {
    val all: List<Exercise> = exercises.sortedWith(compareBy(LocalizedNameOrder) { it.name })

    /**
     * With duplicate ids, the later exercise wins here, while both stay in all.
     */
    private val byId: Map<String, Exercise> = exercises.associateBy { it.id }

    /** Function form of [get]. */
    val lookup: (String) -> Exercise? = { get(it) }

    /**
     * Legacy ids are resolved by one hop only; the mapped id must exist in the current catalogue.
     */
    operator fun get(id: String): Exercise? =
        byId[id] ?: legacyIds[id]?.let { byId[it] }

    /** Bundled catalogue plus the user's own exercises; a custom entry overrides the same id. */
    fun adding(custom: List<Exercise>): ExerciseLibrary {
        if (custom.isEmpty()) return this
        // Custom entries replace bundled ones with the same id; legacy mappings are kept, so an
        // old id can resolve to the custom entry.
        val overridden = custom.map { it.id }.toSet()
        return ExerciseLibrary(
            byId.values.filterNot { it.id in overridden } + custom,
            legacyIds
        )
    }

    // -- Presentation catalogue

    enum class ImageSource(val rawValue: String) {
        REPDB("repdb"),     // relative path in the RepDB exercise dataset
        CUSTOM("custom");   // absolute URL

        val baseUrl: String?
            get() = when (this) {
                REPDB -> "https://raw.githubusercontent.com/RepDB/exercise-dataset/main/"
                CUSTOM -> null
            }
    }

    /** The image source of an exercise's first tagged image, or null when it has none. */
    fun imageSource(exercise: Exercise): ImageSource? =
        exercise.images.firstOrNull()?.let { source(it).first }

    /** Fully resolved image URLs, in tagged order. Empty when the exercise has none. */
    fun imageUrls(exercise: Exercise): List<String> = exercise.images.mapNotNull { tagged ->
        val (src, path) = source(tagged)
        val base = src.baseUrl
        try {
            // Without a base URL the path must already be absolute; an empty or malformed path is
            // dropped rather than failing the list.
            if (base == null) java.net.URI(path).takeIf { path.isNotEmpty() }?.toString()
            else java.net.URI(base).resolve(path).toString()
        } catch (e: Exception) { null }
    }

    companion object {
        /** Load the bundled catalogue from seed JSON text. Fail-soft. */
        fun bundled(json: String, custom: List<Exercise> = emptyList()): ExerciseLibrary {
            // Malformed seed JSON yields an empty bundled catalogue instead of throwing.
            val seed = runCatching { ExerciseSeed.decode(json) }.getOrDefault(emptyList())
            return ExerciseLibrary.fromSeed(seed).adding(custom)
        }

        /** Presentation/identity resolution from a tagged image path. */
        fun source(path: String): Pair<ImageSource, String> {
            // Drops the 6-character "repdb:" prefix, so "repdb:a/0.jpg" becomes "a/0.jpg".
            if (path.startsWith("repdb:")) return ImageSource.REPDB to path.drop(6)
            return ImageSource.CUSTOM to path
        }

        fun fromSeed(seed: List<SeedExercise>): ExerciseLibrary =
            ExerciseLibrary(
                seed.map { it.exercise },
                legacyIds = ExerciseSeed.legacyIds(seed)
            )
    }

    fun search(
        query: String,
        group: MuscleGroup? = null,
        muscles: Set<Muscle> = emptySet(),
        equipment: Equipment? = null
    ): List<Exercise> {
        fun secondaryOnly(e: Exercise) =
            muscles.isNotEmpty() && e.primaryMuscles.none { it in muscles }

        var candidates = all
        group?.let { g -> candidates = candidates.filter { e -> e.primaryMuscles.any { it.group == g } } }
        if (muscles.isNotEmpty()) candidates = candidates.filter { e ->
            e.primaryMuscles.any { it in muscles } || e.secondaryMuscles.any { it in muscles }
        }
        equipment?.let { eq -> candidates = candidates.filter { it.equipment == eq } }

        val q = query.normalizedForSearch()
        if (q.isEmpty()) {
            if (muscles.isEmpty()) return candidates
            // targeted browse: primary hits first, then secondary-only appendix
            return candidates.partition { !secondaryOnly(it) }.let { it.first + it.second }
        }
        val tokens = q.split(' ').filter { it.isNotEmpty() }

        return candidates.mapNotNull { e ->
            val names = listOf(e.name).plus(e.aliases).map { it.normalizedForSearch() }
            // Every token must occur in some name or alias, though different tokens may match
            // different aliases.
            if (!tokens.all { cand -> names.any { it.contains(cand) } }) return@mapNotNull null
            // Lower is better: exact 0, prefix 2, other 4, plus 1 without a repdb image, plus 6
            // when only secondary muscles match. A secondary-only hit (6 or more) always ranks
            // below any primary hit (5 at most); ties go to the shorter name.
            val score = when {
                names.contains(q) -> 0        // exact name or alias
                names.any { it.startsWith(q) } -> 2
                else -> 4
            } + (if (e.images.firstOrNull()?.startsWith("repdb:") == true) 0 else 1) +
                (if (secondaryOnly(e)) 6 else 0)
            e to score
        }.sortedWith(compareBy<Pair<Exercise, Int>> { it.second }.thenBy { it.first.name.length })
            .map { it.first }
    }

    /** Alternatives: same primary muscle + same category, best equipment/mechanic fit first. */
    fun alternatives(to: Exercise, limit: Int = 20): List<Exercise> {
        val muscles = to.primaryMuscles.toSet()
        return all.filter { e ->
            e.id != to.id &&
            e.primaryMuscles.any { it in muscles } &&
            e.category == to.category
        }.sortedWith(
            compareBy<Exercise> { score(to, it) }.thenBy { it.name }
        ).take(limit)
    }

    /**
     * 0 to 2; equipment and mechanic mismatches count equally.
     */
    private fun score(from: Exercise, candidate: Exercise): Int =
        (if (candidate.equipment == from.equipment) 0 else 1) +
            (if (candidate.mechanic == from.mechanic) 0 else 1)
}

fun String.normalizedForSearch(): String {
    // Decomposes, then strips combining marks, so "É" matches "e".
    val deMoifed = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
    return Normalizer.normalize(deMoifed, Normalizer.Form.NFC)
        .lowercase()
        .replace("-", " ")
        .replace("(", "")
        .replace(")", "")
        .trimSwiftWhitespace()
}
