package com.lorroto.core

/**
 * Pure logic behind the import mapping-review screen.
 *
 * [suggestions] maps each source name to the matcher's exercise when it finds one (flagging
 * uncertain matches as not confident) and defaults the rest to a new custom exercise named by
 * what the user logged.
 */
object ImportMappingReview {

    /**
     * Best automatic choice per source name. A match -> [ImportChoice.Mapped], confident unless
     * [ExerciseMatcher.Match.needsReview]; no match -> [ImportChoice.Custom], which the import
     * resolves to a new custom exercise named by the name the user logged.
     */
    fun suggestions(names: Iterable<String>, matcher: ExerciseMatcher): Map<String, ImportChoice> =
        names.associateWith { name ->
            val result = matcher.match(name)
            // A null exerciseId means no match. needsReview only lowers confidence when an id
            // exists.
            result.exerciseId?.let { id -> ImportChoice.Mapped(id, confident = !result.needsReview) }
                ?: ImportChoice.Custom
        }

    /**
     * User-facing buckets for browsing/review:
     *  - [ImportRowStatus.MATCHED] - picked by the user, or automatically mapped to a confident
     *    match whose library name equals what the user logged.
     *  - [ImportRowStatus.REVIEW] - automatically mapped with an uncertain match.
     *  - [ImportRowStatus.RENAMED] - automatically and confidently mapped to a library exercise
     *    whose own name differs from what the user logged.
     *  - [ImportRowStatus.CUSTOM] - will be created as a custom exercise named by what the user
     *    logged.
     *  - [ImportRowStatus.SKIPPED] - explicitly excluded, or no choice at all.
     */
    fun status(
        name: String,
        mapping: Map<String, ImportChoice>,
        suggested: Map<String, ImportChoice>,
        exerciseName: (String) -> String,
    ): ImportRowStatus {
        val choice = mapping[name]
        // A name missing from both maps compares null to null, so it counts as untouched.
        val unchangedFromSuggestion = choice == suggested[name]
        return when (choice) {
            is ImportChoice.Mapped -> when {
                // User explicitly picked a mapping -> treated as resolved.
                !unchangedFromSuggestion -> ImportRowStatus.MATCHED
                // Untouched and not confident -> a candidate guess to inspect.
                !choice.confident -> ImportRowStatus.REVIEW
                // Untouched and the library name already equals what was logged.
                exerciseName(choice.exerciseId).normalizedForSearch() == name.normalizedForSearch() ->
                    ImportRowStatus.MATCHED
                // Untouched but the library name differs from what was logged.
                else -> ImportRowStatus.RENAMED
            }
            ImportChoice.Custom -> ImportRowStatus.CUSTOM
            ImportChoice.Skip -> ImportRowStatus.SKIPPED
            // A name with no entry in mapping is bucketed like an explicit skip.
            null -> ImportRowStatus.SKIPPED
        }
    }

    /** What importing resolved each choice to, plus the custom exercises to create. */
    data class Resolution(
        val ids: Map<String, String>,
        val newCustomExercises: List<Exercise>,
        val savedMappings: Map<String, String>,
    )

    /**
     * Resolve [mapping] to exercise ids; [ImportChoice.Skip] entries are left out. Only choices
     * that differ from [suggested] are added to [savedMappings] (keyed by [ExerciseMatcher.key]).
     */
    fun resolve(
        mapping: Map<String, ImportChoice>,
        suggested: Map<String, ImportChoice>,
        savedMappings: Map<String, String>,
        existing: (String) -> Exercise?,
    ): Resolution {
        val ids = mutableMapOf<String, String>()
        /**
         * The linked map keeps custom exercises in first-seen order and holds one per id.
         */
        val customs = linkedMapOf<String, Exercise>()
        /**
         * Starts from the saved mappings so earlier overrides survive. A new override replaces an
         * entry with the same key.
         */
        val remember = savedMappings.toMutableMap()
        /**
         * Exercises that already exist are not created again. putIfAbsent keeps the first of
         * several names that yield the same id.
         */
        fun addCustom(custom: Exercise) { if (existing(custom.id) == null) customs.putIfAbsent(custom.id, custom) }
        for ((name, choice) in mapping) {
            val untouched = choice == suggested[name]
            when (choice) {
                is ImportChoice.Mapped -> {
                    ids[name] = choice.exerciseId
                    // Only overrides are remembered. An accepted suggestion adds nothing but
                    // leaves any saved entry for the key in place.
                    if (!untouched) remember[ExerciseMatcher.key(name)] = choice.exerciseId
                }
                // Resolves to a custom exercise built from the imported name.
                ImportChoice.Custom -> {
                    val custom = ExerciseMatcher.customExercise(name)
                    addCustom(custom)
                    // The id is recorded even when the custom exercise already exists, so the name
                    // still maps onto it.
                    ids[name] = custom.id
                    if (!untouched) remember[ExerciseMatcher.key(name)] = custom.id
                }
                // Skipped names get no entry in ids.
                ImportChoice.Skip -> {} // excluded from the import
            }
        }
        return Resolution(ids, customs.values.toList(), remember)
    }
}
