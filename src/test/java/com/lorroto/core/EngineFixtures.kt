package com.lorroto.core

import java.time.Duration
import java.time.Instant

/** Shared builders for the engine tests (kept in one object so names cannot clash with other test files). */
internal object EngineFixtures {
    val T0: Instant = Instant.parse("2025-03-03T10:00:00Z")

    fun at(seconds: Long): Instant = T0.plusSeconds(seconds)

    fun daysBefore(days: Long): Instant = T0.minus(Duration.ofDays(days))

    private val exercises = listOf(
        Exercise("bench", "Bench Press", primaryMuscles = listOf(Muscle.CHEST), equipment = Equipment.BARBELL),
        Exercise("squat", "Squat", primaryMuscles = listOf(Muscle.QUADRICEPS), equipment = Equipment.BARBELL),
        Exercise("curl", "Curl", primaryMuscles = listOf(Muscle.BICEPS), equipment = Equipment.DUMBBELL),
        Exercise("plank", "Plank", primaryMuscles = listOf(Muscle.ABDOMINALS), equipment = null),
    )

    val library: (String) -> Exercise? = { id -> exercises.firstOrNull { it.id == id } }

    /** One single-exercise block per entry, each set planned at [weight] × [reps], 90 s rest. */
    fun routine(vararg plan: Pair<String, Double>, sets: Int = 2, reps: Int = 5): Routine = Routine(
        name = "Test",
        blocks = plan.map { (id, weight) ->
            RoutineBlock.create(listOf(RoutineExercise(exerciseId = id, sets = List(sets) { PlannedSet.normal(weight, reps) })), 90)
        },
    )

    /** A finished workout of one exercise with completed sets at [weight] × each of [reps]. */
    fun pastWorkout(exerciseId: String, startedAt: Instant, weight: Double, vararg reps: Int): CompletedWorkout {
        val sets = reps.map { SessionSet(type = SetType.NORMAL, target = SetTarget(weight, it), completedAt = startedAt) }
        return CompletedWorkout(
            name = "Past",
            startedAt = startedAt,
            endedAt = startedAt.plusSeconds(3600),
            blocks = listOf(SessionBlock.create(listOf(SessionExercise(exerciseId = exerciseId, sets = sets)), 90)),
        )
    }
}
