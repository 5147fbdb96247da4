package com.lorroto.core

import kotlinx.serialization.Serializable

/**
 * Un blocco di una scheda: un singolo esercizio, oppure più esercizi eseguiti come superset.
 */
@Serializable
data class RoutineBlock(
    @Serializable(with = UuidStringSerializer::class) val id: String,
    val exercises: List<RoutineExercise>,
    val restSeconds: Int,
    val restBetweenExercises: Int,
) {
    /**
     * A block with one exercise, or with none, is not a superset.
     */
    val isSuperset: Boolean get() = exercises.size > 1

    /** Il recupero che segue [ofExercise]; se l'esercizio non ne ha uno, vale la regola legacy. */
    fun rest(ofExercise: Int): Int =
        exercises[ofExercise].restSeconds
            ?: RestRules.legacyRest(
                ofExercise,
                exercises.size,
                restSeconds,
                restBetweenExercises
            )

    /** Il recupero più lungo fra gli esercizi del blocco, o [restSeconds] se il blocco è vuoto. */
    val longestRest: Int get() = exercises.indices.maxOfOrNull(::rest) ?: restSeconds

    companion object {
        /**
         * Each exercise without its own restSeconds gets a copy holding what RestRules.legacyRest
         * gives for its position, so rest() on the result reads stored values instead of falling
         * back. Exercises that already set a rest keep it.
         */
        fun create(
            exercises: List<RoutineExercise>,
            restSeconds: Int = 120,
            restBetweenExercises: Int = 0,
            id: String = newUuid(),
        ) = RoutineBlock(
            id = id,
            exercises = exercises.mapIndexed { i, exercise ->
                if (exercise.restSeconds != null) exercise
                else exercise.copy(
                    restSeconds = RestRules.legacyRest(
                        i,
                        exercises.size,
                        restSeconds,
                        restBetweenExercises,
                    )
                )
            },
            restSeconds = restSeconds,
            restBetweenExercises = restBetweenExercises,
        )
    }
}
