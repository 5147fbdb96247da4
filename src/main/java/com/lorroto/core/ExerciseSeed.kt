package com.lorroto.core

import kotlinx.serialization.builtins.ListSerializer

/** Decodes the bundled curated seed. Pure; reads no resources itself. */
object ExerciseSeed {
    /** Parse the seed JSON into exercises. */
    fun decode(json: String): List<SeedExercise> =
        LorrotoJson.json.decodeFromString(ListSerializer(SeedExercise.serializer()), json)

    /** Exercises from the seed, or empty if it fails to parse. */
    fun exercisesOrEmpty(json: String): List<Exercise> =
        runCatching { decode(json) }.getOrDefault(emptyList()).map { it.exercise }

    /** Map of legacy exercise id to its curated id; the first seed entry claiming an id wins. */
    fun legacyIds(seed: List<SeedExercise>): Map<String, String> {
        // A null legacyIds list adds nothing.
        val map = mutableMapOf<String, String>()
        for (seedExercise in seed) {
            for (legacy in seedExercise.legacyIds.orEmpty()) {
                // putIfAbsent makes the first seed entry win. A later entry claiming the same
                // legacy id is ignored.
                map.putIfAbsent(legacy, seedExercise.id)
            }
        }
        return map
    }
}
