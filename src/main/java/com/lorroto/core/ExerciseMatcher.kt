/*
 * Resolves an external exercise name to a library id through a fixed chain: user mappings, then
 * the curated knownNames table, then an exact match on a normalized name or alias, then
 * token-overlap scoring adjusted by an equipment hint. Each of the first three steps returns
 * confidence 1.0, but only if the library still knows the id. The fuzzy step caps confidence at
 * 0.89, so its result is always flagged for review. The matcher is immutable: withUserMapping
 * returns a copy. Companion helpers build custom exercises and carry saved mappings across id
 * changes.
 */
package com.lorroto.core

/**
 * Matches exercise names from external imports to library exercise ids; unmatched names often
 * become `custom-…` exercises.
 */
data class ExerciseMatcher(
    val library: ExerciseLibrary,
    val userMappings: Map<String, String> = emptyMap(),
) {
    /**
     * Result of one lookup; alternatives holds up to six candidate ids, highest score first, and
     * is empty for exact hits.
     */
    data class Match(
        val externalName: String,
        val exerciseId: String?,
        val confidence: Double,
        val alternatives: List<String>,
    ) {
        /**
         * Only the three exact paths at 1.0 pass; fuzzy results are capped at 0.89 in match, so
         * every fuzzy match and every miss is flagged.
         */
        val needsReview: Boolean
            get() = exerciseId == null || confidence < 0.9
    }

    /**
     * Stores the entry under key(externalName), the same key match uses, so later lookups ignore
     * case and surrounding whitespace; a second mapping for the same key replaces the first.
     */
    fun withUserMapping(externalName: String, exerciseId: String): ExerciseMatcher =
        copy(userMappings = userMappings + (key(externalName) to exerciseId))

    fun match(externalName: String): Match {
        val key = key(externalName)
        // A user mapping takes priority over the curated table; if its id no longer resolves in
        // the library, it is skipped and matching falls through instead of returning a dangling
        // id.
        userMappings[key]?.takeIf { library.get(it) != null }?.let { id ->
            return Match(externalName, id, 1.0, emptyList())
        }
        // knownNames keys are all lowercase, so key() lets "Bench Press (Barbell)" hit "bench
        // press (barbell)".
        knownNames[key]?.takeIf { library.get(it) != null }?.let { id ->
            return Match(externalName, id, 1.0, emptyList())
        }

        // The input and each candidate name or alias get the same normalization; the first
        // exercise in library.all order with an equal form wins.
        val normalized = externalName.normalizedForSearch()
        library.all.firstOrNull { exercise ->
            (listOf(exercise.name) + exercise.aliases).any { it.normalizedForSearch() == normalized }
        }?.let { return Match(externalName, it.id, 1.0, emptyList()) }

        val tokens = tokens(externalName)
        val equipment = equipmentHint(externalName)
        val scored =
            library.all.map { exercise ->
                val names = listOf(exercise.name) + exercise.aliases
                // Best Jaccard score over the exercise's name and aliases; for example, tokens
                // {bench, barbell} against {bench} give 1/2 = 0.5.
                var score = names.maxOfOrNull { similarity(tokens, tokens(it)) } ?: 0.0
                // A matching equipment hint adds 0.1 and a mismatch subtracts 0.1, so a score can
                // exceed 1.0 or fall below zero; names without a hint get no adjustment.
                score += if (equipment != null) {
                    if (exercise.equipment == equipment) 0.1 else -0.1
                } else {
                    0.0
                }
                exercise.id to score
            }
        // Only scores above 0.3 survive; at most six are kept, and equal scores keep library order
        // because the sort is stable.
        val top = scored.filter { it.second > 0.3 }.sortedByDescending { it.second }.take(6)
        // The 0.89 cap keeps needsReview true: a top score of 1.1 becomes 0.89, and no candidates
        // gives 0.0 with a null id.
        val bestConfidence = minOf(0.89, top.firstOrNull()?.second ?: 0.0)
        return Match(externalName, top.firstOrNull()?.first, bestConfidence, top.map { it.first })
    }

    companion object {
        const val USER_MAPPINGS_KEY = "lorroto.importMappings"

        /**
         * Canonical lookup key shared by withUserMapping and match: lowercased, then
         * whitespace-trimmed.
         */
        fun key(name: String): String = name.lowercase().trimSwiftWhitespace()

        /**
         * Stop words are dropped, and a trailing "s" is removed only from words longer than three
         * characters, so "curls" becomes "curl" while "abs" stays. The result is a set, so
         * repeated words count once.
         */
        internal fun tokens(value: String): Set<String> {
            val stopWords = setOf("the", "a", "with", "on", "of", "and")
            // The extra lowercase makes tokens case-insensitive whatever the search normalization
            // does to case.
            val normalized = value.normalizedForSearch().lowercase()
            return words(normalized)
                .filter { it !in stopWords }
                .map { if (it.endsWith("s") && it.length > 3) it.dropLast(1) else it }
                .toSet()
        }

        /**
         * Splits on any run of characters that are not letters, combining marks or digits, so
         * parentheses, hyphens and spaces all separate words; the empty pieces left by leading or
         * trailing separators are removed.
         */
        private fun words(value: String): List<String> =
            value.split("[^\\p{L}\\p{M}\\p{N}]+".toRegex()).filter { it.isNotEmpty() }

        /**
         * Jaccard index: shared tokens divided by all distinct tokens, giving a value from 0.0 to
         * 1.0.
         */
        internal fun similarity(first: Set<String>, second: Set<String>): Double =
            if (first.isEmpty() || second.isEmpty()) {
                // An empty set on either side scores zero, which also avoids dividing by an empty
                // union.
                0.0
            } else {
                first.intersect(second).size.toDouble() / first.union(second).size.toDouble()
            }

        /** Equipment inferred from “(barbell)” etc. */
        fun equipmentHint(name: String): Equipment? {
            val lower = name.lowercase()
            // Checks run in order and the first hit wins; "smith" anywhere gives MACHINE even
            // without parentheses, as in "squat (smith machine)".
            return when {
                lower.contains("(barbell)") -> Equipment.BARBELL
                lower.contains("(dumbbell)") -> Equipment.DUMBBELL
                lower.contains("(cable)") -> Equipment.CABLE
                lower.contains("(machine)") || lower.contains("smith") -> Equipment.MACHINE
                lower.contains("(kettlebell)") -> Equipment.KETTLEBELLS
                lower.contains("(band)") -> Equipment.BANDS
                else -> null
            }
        }

        /** Curated mappings from common external exercise names to library ids. */
        val knownNames: Map<String, String> =
            linkedMapOf(
                "bench press (barbell)" to "rdb_bench-press",
                "bench press (dumbbell)" to "rdb_db-bench-press",
                "incline bench press (barbell)" to "rdb_incline-bench-press",
                "incline bench press (dumbbell)" to "rdb_incline-db-press",
                "decline bench press (machine)" to "rdb_smith-machine-decline-bench-press",
                "chest press (machine)" to "rdb_chest-press-machine",
                "iso-lateral chest press (machine)" to "rdb_chest-press-machine",
                "butterfly (pec deck)" to "rdb_pec-deck",
                "cable fly crossovers" to "rdb_cable-fly",
                "cable crossover" to "rdb_cable-fly",
                "squat (barbell)" to "rdb_squat",
                "squat (smith machine)" to "rdb_smith-machine-squat",
                "deadlift (barbell)" to "rdb_deadlift",
                "romanian deadlift (barbell)" to "rdb_romanian-deadlift",
                "romanian deadlift (dumbbell)" to "rdb_dumbbell-romanian-deadlift",
                "hip thrust (barbell)" to "rdb_hip-thrust",
                "hip thrust (machine)" to "rdb_plate-loaded-glute-drive",
                "hip adduction (machine)" to "rdb_hip-adduction",
                "hip abduction (machine)" to "rdb_hip-abduction",
                "leg press (machine)" to "rdb_leg-press",
                "leg press" to "rdb_leg-press",
                "leg extension (machine)" to "rdb_leg-extension",
                "lying leg curl (machine)" to "rdb_leg-curl",
                "seated leg curl (machine)" to "rdb_seated-leg-curl",
                "standing calf raise (machine)" to "rdb_machine-calf-raise",
                "single leg standing calf raise" to "rdb_single-leg-calf-raise",
                "single leg calf raise" to "rdb_single-leg-calf-raise",
                "standing calf raise (dumbbell)" to "rdb_dumbbell-calf-raise",
                "calf raise (dumbbell)" to "rdb_dumbbell-calf-raise",
                "lateral raise (dumbbell)" to "rdb_lateral-raise",
                "lateral raise (cable)" to "rdb_cable-lateral-raise",
                "rear delt reverse fly (dumbbell)" to "rdb_dumbbell-reverse-fly",
                "face pull (cable)" to "rdb_face-pull",
                "face pull" to "rdb_face-pull",
                "overhead press (barbell)" to "rdb_ohp",
                "shoulder press (dumbbell)" to "rdb_dumbbell-shoulder-press",
                "seated overhead press (dumbbell)" to "rdb_dumbbell-shoulder-press",
                "pull up" to "rdb_pull-up",
                "chin up" to "rdb_chin-ups",
                "lat pulldown (cable)" to "rdb_lat-pulldown",
                "seated cable row - bar grip" to "rdb_seated-cable-row",
                "seated cable row - v grip (cable)" to "rdb_seated-cable-row",
                "seated row (machine)" to "rdb_chest-supported-machine-row",
                "iso-lateral row (machine)" to "rdb_chest-supported-machine-row",
                "bent over row (barbell)" to "rdb_barbell-row",
                "bent over row (dumbbell)" to "rdb_bent-over-db-row",
                "back extension (machine)" to "rdb_machine-back-extension",
                "back extension" to "rdb_back-extension",
                "bicep curl (barbell)" to "rdb_barbell-curl",
                "bicep curl (dumbbell)" to "rdb_bicep-curl",
                "hammer curl (dumbbell)" to "rdb_hammer-curl",
                "seated incline curl (dumbbell)" to "rdb_incline-db-curl",
                "triceps rope pushdown" to "gb_triceps-rope-pushdown",
                "triceps pushdown" to "rdb_tricep-pushdown",
                "lying leg raise" to "rdb_lying-leg-raise",
                "hanging leg raise" to "rdb_hanging-leg-raise",
                "knee raise parallel bars" to "rdb_captains-chair-knee-raise",
                "dead bug" to "rdb_dead-bug",
                "decline crunch" to "rdb_decline-crunch",
                "plank" to "rdb_plank",
                "elliptical trainer" to "rdb_elliptical-trainer",
                "push up" to "rdb_push-up",
                "triceps dip" to "rdb_dips",
            )

        /**
         * Builds an exercise for a name the library cannot match; the muscle comes from the first
         * listed substring the lowercased name contains.
         */
        fun customExercise(name: String): Exercise {
            val lower = name.lowercase()
            // List order decides the muscle because the first containing entry wins, for example
            // "seated row" gives MIDDLE_BACK via "row"; a name with no listed substring falls back
            // to ABDOMINALS.
            val muscle =
                listOf(
                    "adduct" to Muscle.ADDUCTORS,
                    "abduct" to Muscle.ABDUCTORS,
                    "curl" to Muscle.BICEPS,
                    "tricep" to Muscle.TRICEPS,
                    "pushdown" to Muscle.TRICEPS,
                    "calf" to Muscle.CALVES,
                    "hip thrust" to Muscle.GLUTES,
                    "glute" to Muscle.GLUTES,
                    "pulldown" to Muscle.LATS,
                    "pull up" to Muscle.LATS,
                    "row" to Muscle.MIDDLE_BACK,
                    "chest" to Muscle.CHEST,
                    "bench" to Muscle.CHEST,
                    "fly" to Muscle.CHEST,
                    "lateral raise" to Muscle.SHOULDERS,
                    "shoulder" to Muscle.SHOULDERS,
                    "press" to Muscle.SHOULDERS,
                    "leg press" to Muscle.QUADRICEPS,
                    "squat" to Muscle.QUADRICEPS,
                    "lunge" to Muscle.QUADRICEPS,
                    "leg curl" to Muscle.HAMSTRINGS,
                    "deadlift" to Muscle.HAMSTRINGS,
                    "back extension" to Muscle.LOWER_BACK,
                    "crunch" to Muscle.ABDOMINALS,
                    "raise" to Muscle.ABDOMINALS,
                    "plank" to Muscle.ABDOMINALS,
                ).firstOrNull { (token, _) -> lower.contains(token) }?.second ?: Muscle.ABDOMINALS

            // Example: "Zercher Squat (Barbell)" gives id "custom-zercher-squat-barbell", muscle
            // QUADRICEPS and equipment BARBELL; names differing only in case or punctuation share
            // one id.
            val slug = words(lower).joinToString("-")
            return Exercise(
                id = "custom-$slug",
                name = name,
                primaryMuscles = listOf(muscle),
                equipment = equipmentHint(name) ?: Equipment.OTHER,
                isCustom = true,
            )
        }

        /** Remaps saved mappings through [idMap], dropping ids the library no longer knows. */
        fun migrateUserMappings(
            saved: Map<String, String>,
            idMap: Map<String, String>,
            library: (String) -> Exercise?,
        ): Map<String, String> {
            // Keys are copied unchanged; only the stored ids are translated.
            val out = mutableMapOf<String, String>()
            for ((external, storedId) in saved) {
                // Ids missing from idMap pass through unchanged, so unchanged ids survive as long
                // as the library still resolves them.
                val id = idMap[storedId] ?: storedId
                // An entry is dropped when its final id, whether remapped or not, is unknown to
                // the library lookup.
                if (library(id) != null) {
                    out[external] = id
                }
            }
            return out
        }
    }
}
