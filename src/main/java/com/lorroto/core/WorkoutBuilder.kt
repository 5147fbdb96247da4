/*
 * Gathers workouts in insertion order, with each string key mapped to one list position. Callers
 * obtain a position from index(), add exercises and sets through it, then read the workouts back
 * ordered by start with sorted().
 */
package com.lorroto.core

/** Collects imported workouts by key, appending exercises and sets to existing entries. */
class WorkoutBuilder {
    private val workouts = mutableListOf<ImportedWorkout>()
    private val indexByKey = HashMap<String, Int>()

    /**
     * create runs only the first time a key is seen; later calls return the stored position.
     */
    fun index(key: String, create: () -> ImportedWorkout): Int =
        indexByKey.getOrPut(key) {
            workouts.add(create())
            workouts.size - 1
        }

    operator fun get(index: Int): ImportedWorkout = workouts[index]

    fun appendSet(index: Int, set: ImportedSet) {
        val workout = workouts[index]
        // Sets go to the most recent exercise, so appendExercise must run first, since last()
        // throws on an empty list.
        val exercise = workout.exercises.last()
        workouts[index] = workout.copy(
            exercises = workout.exercises.dropLast(1) + exercise.copy(sets = exercise.sets + set),
        )
    }

    fun appendExercise(index: Int, exercise: ImportedExercise) {
        val workout = workouts[index]
        workouts[index] = workout.copy(exercises = workout.exercises + exercise)
    }

    fun sorted(): List<ImportedWorkout> = workouts.sortedBy { it.start }
}
