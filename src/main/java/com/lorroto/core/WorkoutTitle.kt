package com.lorroto.core

/**
 * Auto-names a workout from the sets performed. Every figure is a count of working sets.
 *
 * Naming is presence-based, not share-based: an area must take at least [NAMED] of the session's
 * most-trained area to be named. Sessions are first recognized as whole-body, upper-body, or
 * cardio, and only what's left names a region by its biggest areas.
 */
object WorkoutTitle {
    /** One performed exercise: the catalog id and how many working sets it got. */
    data class Entry(val id: String, val sets: Int)

    /** Both the legs and the upper areas must each reach this share of all sets to call the session whole-body. */
    const val BOTH_HALVES = 0.20

    /** An area earns its place in the name when it has this share of the most-trained area's sets. */
    const val NAMED = 0.30

    /**
     * Resolves each entry through [library], attributes its hard (working) sets to
     * [Exercise.primaryMuscles] (or [Exercise.secondaryMuscles] when it has no primary ones) and
     * names the top three areas. Cardio sets are only counted to tell a cardio session apart, and
     * unresolvable ids are ignored; a session with no hard sets is "Cardio" when it had cardio and
     * "Workout" otherwise.
     */
    fun make(
        exercises: List<Entry>,
        library: (String) -> Exercise?,
        localized: Boolean = true,
    ): String {
        var cardio = 0
        var hard = 0
        val areaSets = LinkedHashMap<Area, Double>()
        for ((id, sets) in exercises) {
            // Zero or negative counts are dropped before the library lookup, so they count toward
            // neither cardio nor hard sets.
            if (sets <= 0) continue
            val exercise = library(id) ?: continue
            if (exercise.loadKind == LoadKind.CARDIO) {
                cardio += sets
                continue
            }
            val muscles = exercise.primaryMuscles.ifEmpty { exercise.secondaryMuscles }
            // Muscles in the same area merge here, so a lats-and-traps exercise gives all its sets
            // to BACK. A chest-and-triceps one with 4 sets gives 2.0 to each.
            val areas = muscles.map(Area.Companion::of).toSet()
            // An exercise with no muscles adds nothing and is not counted in hard.
            if (areas.isEmpty()) continue
            hard += sets
            // Sets are split evenly across the areas an exercise trains.
            for (area in areas) areaSets[area] = (areaSets[area] ?: 0.0) + sets.toDouble() / areas.size
        }
        // Past this point hard > 0, so total is positive and the shares below never divide by
        // zero.
        if (hard == 0) return whole(if (cardio > 0) "Cardio" else "Workout", localized)
        val total = areaSets.values.sum()
        // Full body is checked before any individual area is named.
        val lowerShare = (areaSets[Area.LEGS] ?: 0.0) / total
        // Abs belong to neither half. Example: legs 6, chest 3, triceps 3 gives total 12, lower
        // 0.5 and upper 0.5, so the session is full body.
        val upperShare = areaSets.filterKeys { it.isUpper }.values.sum() / total
        if (lowerShare >= BOTH_HALVES && upperShare >= BOTH_HALVES) return whole("Full body", localized)
        // Example: the top area has 10 sets, so the floor is 3.0 and an area with 2.5 is left out.
        val floor = (areaSets.values.maxOrNull() ?: 0.0) * NAMED
        // Ties are broken by the English title, so the order is the same in every language.
        val ranked = areaSets.entries.filter { it.value >= floor }
            .sortedWith(compareByDescending<Map.Entry<Area, Double>> { it.value }.thenBy { it.key.title })
            .map { it.key }
        // Too many areas to name one by one: the whole upper half in one word, but only when
        // the upper half is at least as large as the legs.
        if (ranked.size > 3 && upperShare >= lowerShare) return whole("Upper body", localized)
        // When more than three areas qualify but the legs outweigh the upper half, the three
        // largest are named.
        return ranked.take(3).joinToString(" · ") { if (localized) it.localizedTitle else it.title }
    }

    /** Convenience for a logged workout: only completed sets count, warm-ups only when there is nothing else. */
    fun make(
        workout: CompletedWorkout,
        library: (String) -> Exercise?,
        localized: Boolean = true,
    ): String = make(
        workout.exercises.map { done ->
            val completed = done.sets.filter { it.isCompleted }
            // Warm-ups count only when every completed set is a warm-up. No completed sets gives
            // 0, which is skipped.
            val working = completed.count { it.type != SetType.WARMUP }
            Entry(done.exerciseId, if (working > 0) working else completed.size)
        },
        library,
        localized,
    )

    // The fixed whole-session names: translated when localized, English otherwise.
    private fun whole(english: String, localized: Boolean): String =
        if (!localized) {
            english
        } else when (english) {
            "Cardio" -> t("Cardio")
            "Full body" -> t("Full body")
            "Upper body" -> t("Upper body")
            else -> t("Workout")
        }

    /** The areas a workout name is built from. */
    enum class Area(val title: String) {
        CHEST("Chest"),
        BACK("Back"),
        SHOULDERS("Shoulders"),
        BICEPS("Biceps"),
        TRICEPS("Triceps"),
        FOREARMS("Forearms"),
        LEGS("Legs"),
        ABS("Abs"),
        ;

        /** Chest, back, shoulders and arms — never legs or abs: the upper half. */
        val isUpper get() = this != LEGS && this != ABS

        val localizedTitle: String
            get() = when (this) {
                CHEST -> t("Chest")
                BACK -> t("Back")
                SHOULDERS -> t("Shoulders")
                BICEPS -> t("Biceps")
                TRICEPS -> t("Triceps")
                FOREARMS -> t("Forearms")
                LEGS -> t("Legs")
                ABS -> t("Abs")
            }

        companion object {
            /**
             * Each muscle maps to exactly one area: traps count as back and neck counts as
             * shoulders.
             */
            fun of(muscle: Muscle): Area = when (muscle) {
                Muscle.CHEST -> CHEST
                Muscle.LATS, Muscle.MIDDLE_BACK, Muscle.LOWER_BACK, Muscle.TRAPS -> BACK
                Muscle.SHOULDERS, Muscle.NECK -> SHOULDERS
                Muscle.BICEPS -> BICEPS
                Muscle.TRICEPS -> TRICEPS
                Muscle.FOREARMS -> FOREARMS
                Muscle.QUADRICEPS, Muscle.HAMSTRINGS, Muscle.GLUTES, Muscle.CALVES,
                Muscle.ADDUCTORS, Muscle.ABDUCTORS -> LEGS
                Muscle.ABDOMINALS -> ABS
            }
        }
    }
}
