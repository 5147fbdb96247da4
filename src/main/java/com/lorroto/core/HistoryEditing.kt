package com.lorroto.core

import java.time.Instant
import java.time.ZoneId
import kotlin.math.max

/** Shifts an instant by fractional seconds — sub-second precision is preserved rather than truncated. */
infix fun Instant.plusSecondsExact(seconds: Double): Instant = plusNanos((seconds * 1_000_000_000).toLong())

object HistoryEditing {
    const val DEFAULT_NAME = "Workout"

    fun newPastWorkout(now: Instant, zone: ZoneId): CompletedWorkout {
        // Yesterday in the given zone at 18:00, lasting one hour. A call on Tuesday gives Monday
        // 18:00–19:00 local.
        val start = now.atZone(zone).toLocalDate().minusDays(1).atTime(18, 0).atZone(zone).toInstant()
        return CompletedWorkout(name = DEFAULT_NAME, startedAt = start, endedAt = start.plusSeconds(3_600), blocks = emptyList())
    }

    /** Blank values for one set of [exercise]'s load kind. */
    fun defaultTarget(exercise: Exercise?): SetTarget = when (exercise?.loadKind) {
        LoadKind.TIMED -> SetTarget(duration = 60.0)
        LoadKind.CARDIO -> SetTarget(duration = 600.0)
        else -> SetTarget(reps = 10)
    }

    /** Whether any exercise in [workout] has at least one set. */
    fun hasSets(workout: CompletedWorkout): Boolean =
        workout.blocks.any { block -> block.exercises.any { it.sets.isNotEmpty() } }

    /**
     * Never below 1, so a zero-length workout still reports one minute.
     */
    fun durationMinutes(workout: CompletedWorkout): Int =
        max(1, swiftRounded(workout.duration / 60.0).toInt())

    /**
     * Appends [ids] as single-exercise blocks at the draft's end, pre-filled
     * from your last performance of each (warmups skipped) and padded with
     * blank sets up to [defaultSetCount].
     */
    fun addExercises(
        draft: CompletedWorkout,
        ids: List<String>,
        library: (String) -> Exercise?,
        history: List<CompletedWorkout>,
        defaultSetCount: Int,
    ): CompletedWorkout {
        var blocks = draft.blocks.toMutableList()
        for (id in ids) {
            val last = ProgressionEngine.lastPerformance(id, history)
            // Without any history this is empty, and every row becomes a blank default.
            val recorded = last?.sets?.filter { it.type != SetType.WARMUP }?.map { it.values }
                ?: emptyList()
            val rows = buildList {
                // Recorded sets are never truncated. 5 recorded with a default of 3 gives 5 rows,
                // while 2 recorded gives those 2 plus 1 blank.
                repeat(max(recorded.size, defaultSetCount)) { index ->
                    val recordedTarget = recorded.getOrNull(index)
                    // When the library has no entry for [id], the row falls back to 10 reps.
                    val target = recordedTarget ?: defaultTarget(library(id))
                    // Every row is NORMAL with actual equal to target, and is stamped at the
                    // draft's end until finish remaps it.
                    add(SessionSet(
                        type = SetType.NORMAL,
                        target = target,
                        actual = target,
                        completedAt = draft.endedAt,
                    ))
                }
            }
            blocks.add(SessionBlock.create(listOf(SessionExercise(exerciseId = id, sets = rows)), restSeconds = 0))
        }
        return draft.copy(blocks = blocks)
    }

    /**
     * Swaps an exercise. When the load kind changed, existing sets adopt the
     * new kind's blank values.
     */
    fun replace(
        draft: CompletedWorkout,
        sessionExerciseId: String,
        with: String,
        library: (String) -> Exercise?,
    ): CompletedWorkout {
        val blocks = draft.blocks.map { block ->
            block.copy(
                exercises = block.exercises.map { exercise ->
                    if (exercise.id != sessionExerciseId) return@map exercise
                    val previousKind = library(exercise.exerciseId)?.loadKind
                    val replacement = library(with)
                    // Two unknown exercises count as the same kind, while one known and one
                    // unknown count as changed.
                    val changedKind = previousKind != replacement?.loadKind
                    // With the same kind, the sets keep their values.
                    if (!changedKind) return@map exercise.copy(exerciseId = with)
                    val target = defaultTarget(replacement)
                    exercise.copy(
                        exerciseId = with,
                        sets = exercise.sets.map { it.copy(target = target, actual = target) },
                    )
                },
            )
        }
        return draft.copy(blocks = blocks)
    }

    /** Drops an exercise, and its block when that empties it. */
    fun removeExercise(draft: CompletedWorkout, blockIndex: Int, exerciseIndex: Int): CompletedWorkout {
        val blocks = draft.blocks.toMutableList()
        // An invalid block index returns the draft unchanged.
        val block = blocks.getOrNull(blockIndex) ?: return draft
        val exercises = block.exercises.toMutableList()
        // An out-of-range exercise index leaves the block's exercises untouched.
        if (exerciseIndex >= 0 && exerciseIndex < exercises.size) exercises.removeAt(exerciseIndex)
        // A block that already had no exercises is dropped here even when the exercise index is
        // out of range.
        if (exercises.isEmpty()) blocks.removeAt(blockIndex)
        else blocks[blockIndex] = block.copy(exercises = exercises)
        return draft.copy(blocks = blocks)
    }

    /** Appends a set, copied from the previous one rather than reset. */
    fun addSet(draft: CompletedWorkout, blockIndex: Int, exerciseIndex: Int): CompletedWorkout =
        updateExercise(draft, blockIndex, exerciseIndex) { exercise ->
            val source = exercise.sets.lastOrNull()?.actual ?: SetTarget()
            // With no previous set, the new one starts from SetTarget's defaults.
            val set = SessionSet(
                type = SetType.NORMAL,
                target = source,
                actual = source,
                completedAt = draft.endedAt,
            )
            exercise.copy(sets = exercise.sets + set)
        }

    /** Removes the set at [setIndex]. */
    fun removeSet(
        draft: CompletedWorkout,
        blockIndex: Int,
        exerciseIndex: Int,
        setIndex: Int,
    ): CompletedWorkout =
        updateExercise(draft, blockIndex, exerciseIndex) { exercise ->
            exercise.copy(sets = exercise.sets.filterIndexed { i, _ -> i != setIndex })
        }

    /**
     * Applies [transform] to one set. Out-of-range indices leave the sets
     * unchanged.
     */
    fun updateSet(
        draft: CompletedWorkout,
        blockIndex: Int,
        exerciseIndex: Int,
        setIndex: Int,
        transform: (SessionSet) -> SessionSet,
    ): CompletedWorkout = updateExercise(draft, blockIndex, exerciseIndex) { exercise ->
        exercise.copy(sets = exercise.sets.mapIndexed { i, set -> if (i == setIndex) transform(set) else set })
    }

    private fun updateExercise(
        draft: CompletedWorkout,
        blockIndex: Int,
        exerciseIndex: Int,
        transform: (SessionExercise) -> SessionExercise,
    ): CompletedWorkout {
        // Invalid indices return [draft] itself without copying.
        val block = draft.blocks.getOrNull(blockIndex) ?: return draft
        if (block.exercises.getOrNull(exerciseIndex) == null) return draft
        // Every transform goes through the block read above, so all updates apply to the same
        // snapshot.
        val blocks = draft.blocks.mapIndexed { b, current ->
            if (b != blockIndex) current
            else current.copy(exercises = block.exercises.mapIndexed { e, exercise ->
                if (e == exerciseIndex) transform(block.exercises[exerciseIndex]) else exercise
            })
        }
        return draft.copy(blocks = blocks)
    }

    /**
     * Records [draft] between the chosen date/time and duration, *stretching*
     * the set and visit timestamps to fit. Blocks without any sets are
     * dropped, and rest logs are shifted by the change in start.
     */
    fun finish(
        draft: CompletedWorkout,
        originalStart: Instant,
        start: Instant,
        durationMinutes: Int,
    ): CompletedWorkout {
        // Rest logs are only shifted by this delta. Set times and visits go through remap, which
        // places each at its fraction of the old span, clamped to 0..1, then scales it to the new
        // span. For a 3600 s span, a set at 1800 s chosen as 90 minutes lands 2700 s after the new
        // start. Anything before the old start maps to start, and anything after its end maps to
        // the new end.
        val delta = secondsBetween(originalStart, start)
        // The floor of 1 second keeps remap from dividing by zero when the draft has no length.
        val oldDuration = maxOf(1.0, draft.duration)
        val newDuration = durationMinutes * 60.0

        // Stretch rather than shift: order is kept, and the gaps between sets
        // scale with the chosen duration. Offsets are clamped to the workout's span.
        fun remap(instant: Instant): Instant =
            start plusSecondsExact ((secondsBetween(originalStart, instant) / oldDuration)
                .coerceIn(0.0, 1.0) * newDuration)

        // Each target is overwritten with its actual. A set with no completedAt is treated as done
        // at the draft's end, so it lands at the new end. The emptiness filter runs after mapping,
        // so a block whose exercises all have no sets is dropped.
        val blocks = draft.blocks.map { block ->
            block.copy(
                exercises = block.exercises.map { exercise ->
                    exercise.copy(
                        sets = exercise.sets.map { set ->
                            set.copy(target = set.actual, completedAt = remap(set.completedAt ?: draft.endedAt))
                        }
                    )
                }
            )
        }.filter { it.exercises.any { exercise -> exercise.sets.isNotEmpty() } }
        // A blank name falls back to DEFAULT_NAME.
        return draft.copy(
            name = draft.name.ifBlank { DEFAULT_NAME },
            startedAt = start,
            endedAt = start plusSecondsExact newDuration,
            blocks = blocks,
            restLogs = draft.restLogs.map { log ->
                log.copy(
                    startedAt = log.startedAt plusSecondsExact delta,
                    endedAt = log.endedAt plusSecondsExact delta,
                )
            },
            visits = draft.visits.map { BlockVisit(it.blockId, remap(it.at)) },
        )
    }

    /**
     * Re-logs a past workout as a new entry starting [start], with set times
     * shifted by the difference between the two start times.
     */
    fun copy(workout: CompletedWorkout, start: Instant): CompletedWorkout {
        // Unlike finish, this is a pure shift with no stretching or clamping, and the duration is
        // kept. Rest logs and routineId are not carried over.
        val delta = secondsBetween(workout.startedAt, start)
        // No id is passed to create here, unlike fromRoutine.
        fun shift(block: SessionBlock) = SessionBlock.create(
            exercises = block.exercises.map { exercise ->
                SessionExercise(
                    exerciseId = exercise.exerciseId,
                    note = exercise.note,
                    barWeight = exercise.barWeight,
                    restSeconds = exercise.restSeconds,
                    sets = exercise.sets.map { set ->
                        SessionSet(
                            type = set.type,
                            target = set.actual,
                            actual = set.actual,
                            completedAt = (set.completedAt ?: workout.endedAt) plusSecondsExact delta,
                        )
                    },
                )
            },
            restSeconds = block.restSeconds,
            restBetweenExercises = block.restBetweenExercises,
        )
        val blocks = workout.blocks.map { shift(it) }
        // Each visit sits at its block's earliest set time, or at [start] when the block has no
        // timed sets.
        return CompletedWorkout(
            name = workout.name,
            startedAt = start,
            endedAt = start plusSecondsExact workout.duration,
            blocks = blocks,
            visits = blocks.map { block ->
                BlockVisit(block.id, block.allSets.mapNotNull { it.completedAt }.minOrNull() ?: start)
            },
            notes = workout.notes,
            source = WorkoutSource.LORROTO,
        )
    }

    /**
     * A logged session pre-filled from a routine. Blocks are copied with
     * their IDs intact, and exercises keep their configuration.
     */
    fun fromRoutine(routine: Routine, start: Instant): CompletedWorkout {
        // At least 600 s, so a routine with no estimate still spans ten minutes.
        val duration = max(600.0, routine.estimatedDuration)
        // Set timestamps are spread evenly across the duration.
        val totalSets = max(1, routine.setCount)
        // Counts across all blocks, so set k lands at k * duration / totalSets. With 4 sets over
        // 600 s, sets fall at 150, 300, 450 and 600 s, the last one exactly at the end.
        var index = 0
        val blocks = routine.blocks.map { block ->
            SessionBlock.create(
                exercises = block.exercises.map { exercise ->
                    SessionExercise(
                        exerciseId = exercise.exerciseId,
                        note = exercise.note,
                        barWeight = exercise.barWeight,
                        restSeconds = exercise.restSeconds,
                        sets = exercise.sets.map { set ->
                            index += 1
                            // Actual starts equal to the planned target.
                            SessionSet(
                                type = set.type,
                                target = set.target,
                                actual = set.target,
                                completedAt = start plusSecondsExact (index * duration / totalSets),
                            )
                        },
                    )
                },
                restSeconds = block.restSeconds,
                restBetweenExercises = block.restBetweenExercises,
                id = block.id,
            )
        }
        return CompletedWorkout(
            routineId = routine.id,
            name = routine.name,
            startedAt = start,
            endedAt = start plusSecondsExact duration,
            blocks = blocks,
            visits = blocks.map { block ->
                BlockVisit(block.id, block.allSets.mapNotNull { it.completedAt }.minOrNull() ?: start)
            },
            source = WorkoutSource.LORROTO,
        )
    }

    /** A routine from a session — the reverse of [fromRoutine]. */
    fun routine(from: CompletedWorkout, now: Instant): Routine = Routine(
        name = from.name,
        blocks = from.blocks.map { block ->
            RoutineBlock.create(
                exercises = block.exercises.map { exercise ->
                    RoutineExercise(
                        exerciseId = exercise.exerciseId,
                        note = exercise.note,
                        barWeight = exercise.barWeight,
                        restSeconds = exercise.restSeconds,
                        sets = exercise.sets.map { set ->
                            PlannedSet(
                                type = set.type,
                                target = set.actual,
                            )
                        },
                    )
                },
                restSeconds = block.restSeconds,
                restBetweenExercises = block.restBetweenExercises,
            )
        },
        createdAt = now,
        updatedAt = now,
    )

    /**
     * Replaces list entry [existing] with [with]. If an entry with [with]'s id
     * is already in the list, [existing]'s entry is dropped and [with] takes
     * the place of its own id's entry, so an id is never duplicated.
     */
    fun replaceRoutine(routines: List<Routine>, existing: Routine, with: Routine) =
        if (routines.any { it.id == with.id }) {
            // [existing]'s entry is dropped first unless it shares [with]'s id. [with] then keeps its
            // own id and creation time, in its own entry's position.
            routines.filterNot { it.id == existing.id && it.id != with.id }
                .map { if (it.id == with.id) with else it }
        } else {
            // Keep the existing entry's id and creation time.
            routines.map {
                // When [existing] isn't in the list, the list comes back unchanged.
                if (it.id == existing.id) with.copy(id = existing.id, createdAt = existing.createdAt)
                else it
            }
        }

    /**
     * Appends [routine] to [routines] if it isn't already there, otherwise
     * replaces the entry with the same id; either way the saved value is
     * stamped via [Routine.stampingAdded] with the caller's `now`.
     */
    fun saveRoutine(routines: List<Routine>, routine: Routine, now: Instant): List<Routine> {
        val existing = routines.firstOrNull { it.id == routine.id }
        // Stamping happens before the existence check, so both new and replaced entries get it.
        val stamped = routine.stampingAdded(existing, now)
        // A replaced entry keeps its position, while a new one goes at the end.
        return if (existing == null) routines + stamped
        else routines.map { if (it.id == routine.id) stamped else it }
    }

    /** Appends [workout] to [workouts] if it isn't already there. */
    fun saveWorkout(workouts: List<CompletedWorkout>, workout: CompletedWorkout): List<CompletedWorkout> =
        if (workouts.any { it.id == workout.id }) {
            // A match is replaced in place, and order is kept.
            workouts.map { if (it.id == workout.id) workout else it }
        } else {
            workouts + workout
        }
}
