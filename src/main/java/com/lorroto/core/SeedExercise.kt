package com.lorroto.core

import kotlinx.serialization.Serializable

/**
 * A single exercise record from the seed library.
 *
 * The field set maps almost one-to-one onto [Exercise] (see [exercise]).
 */
@Serializable
data class SeedExercise(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val primaryMuscles: List<Muscle>,
    val secondaryMuscles: List<Muscle>,
    val equipment: Equipment? = null,
    val category: Exercise.Category,
    val level: Exercise.Level? = null,
    val mechanic: Exercise.Mechanic? = null,
    val isUnilateral: Boolean,
    val instructions: List<String>,
    val images: List<String>,
    val legacyIds: List<String>? = null,
    val loadKind: LoadKind? = null,
    val muscleDetails: List<MuscleDetail>? = null,
) {
    /** Map to the domain [Exercise], filling `loadKind` via the default heuristic if unspecified. */
    val exercise: Exercise
        get() = Exercise(
            id = id,
            name = name,
            aliases = aliases,
            primaryMuscles = primaryMuscles,
            secondaryMuscles = secondaryMuscles,
            equipment = equipment,
            category = category,
            level = level,
            mechanic = mechanic,
            loadKind = loadKind ?: Exercise.defaultLoadKind(equipment, category, name),
            isUnilateral = isUnilateral,
            instructions = instructions,
            images = images,
            muscleDetails = muscleDetails,
        )
}
