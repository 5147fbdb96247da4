package com.lorroto.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionBlock(
    @Serializable(UuidStringSerializer::class) val id: String,
    val exercises: List<SessionExercise>,
    val restSeconds: Int,
    val restBetweenExercises: Int,
    @Serializable(UuidStringSerializer::class) val routineBlockId: String? = null,
) {
    val isSuperset: Boolean get() = exercises.size > 1

    /**
     * Cada ejercicio arrastra su propio descanso. Si viene sin uno, se deduce
     * de los descansos del bloque.
     */
    fun rest(ofExercise: Int): Int = exercises[ofExercise].restSeconds
        ?: RestRules.legacyRest(ofExercise, exercises.size, restSeconds, restBetweenExercises)

    /**
     * El mayor de los descansos del bloque, o el descanso del bloque si no hay
     * ejercicios.
     */
    val longestRest: Int
        get() = exercises.indices.maxOfOrNull(::rest) ?: restSeconds

    /**
     * Descanso de la ronda que acaba en [afterExercise]. En una superserie sin
     * descanso propio para ese ejercicio se usa el mayor del bloque.
     */
    internal fun roundRest(afterExercise: Int): Int =
        rest(afterExercise).takeIf { it > 0 || !isSuperset } ?: longestRest

    /**
     * Sets are listed exercise by exercise, not in the round order that nextPosition walks.
     */
    val allSets: List<SessionSet> get() = exercises.flatMap { it.sets }
    val completedCount: Int get() = allSets.count { it.isCompleted }
    val totalCount: Int get() = allSets.size

    /**
     * A block without sets never counts as completed.
     */
    val isCompleted: Boolean get() = totalCount > 0 && completedCount == totalCount

    /**
     * Próxima serie pendiente dentro del bloque, siguiendo el orden de la
     * superserie: barre todos los ejercicios en una ronda antes de avanzar a
     * la siguiente. Con un solo ejercicio se reduce a "la siguiente serie no
     * hecha".
     */
    val nextPosition: SetPosition?
        get() {
            // Rounds run up to the longest exercise's set count; with exercises of 3 and 2 sets,
            // round 2 checks only the first exercise.
            val rounds = exercises.maxOfOrNull { it.sets.size } ?: 0
            for (round in 0 until rounds) {
                for ((exerciseIndex, exercise) in exercises.withIndex()) {
                    if (round >= exercise.sets.size) continue
                    if (!exercise.sets[round].isCompleted) {
                        return SetPosition(exerciseIndex, round)
                    }
                }
            }
            // Null when every set is done, and also when the block has no exercises or no sets.
            return null
        }

    companion object {
        fun create(
            exercises: List<SessionExercise>,
            restSeconds: Int,
            restBetweenExercises: Int = 0,
            routineBlockId: String? = null,
            id: String = newUuid(),
        ): SessionBlock {
            // Missing rests are filled in once here, so later rest() calls read the stored value;
            // a rest that is already set, including 0, is kept.
            val withRest = exercises.mapIndexed { index, exercise ->
                if (exercise.restSeconds == null) {
                    exercise.copy(
                        restSeconds = RestRules.legacyRest(index, exercises.size, restSeconds, restBetweenExercises)
                    )
                } else {
                    exercise
                }
            }
            return SessionBlock(id, withRest, restSeconds, restBetweenExercises, routineBlockId)
        }
    }
}
