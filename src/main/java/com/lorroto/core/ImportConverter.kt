/*
 * Converts each imported workout in one pass. A running set counter timestamps the sets, and a
 * per-workout map from superset id to block position merges later entries into the earlier block.
 * Each block's visit time comes from its earliest set. Only entries whose names are keys in the
 * mapping count toward sets, timing and blocks.
 */
package com.lorroto.core

/** Turns imported workouts into completed ones: exercise names resolved through `mapping`
 *  (unmapped ones dropped), supersets regrouped into one `SessionBlock`, and each workout
 *  titled from the import, its sets spread evenly across its span. Workouts left without
 *  blocks are dropped.
 */
object ImportConverter {

    fun workouts(
        imported: List<ImportedWorkout>,
        mapping: Map<String, String>,
        source: WorkoutSource,
    ): List<CompletedWorkout> = buildList {
        for (import in imported) {
            val blocks = mutableListOf<SessionBlock>()
            val groups = mutableMapOf<String, Int>()  // superset group id → blocks[index]
            // Completion times are spread evenly over the workout's span (at least a minute).
            val totalSets = maxOf(1, import.exercises.filter { it.name in mapping }.sumOf { it.sets.size })
            // Example: 4 sets over 120 seconds complete at 30, 60, 90 and 120 seconds after start;
            // a 20-second import still spans 60 seconds.
            val span = maxOf(60.0, secondsBetween(import.start, import.end))
            var index = 0
            for (entry in import.exercises) {
                val exerciseId = mapping[entry.name] ?: continue
                val sets = entry.sets.map { set ->
                    index += 1
                    val payload = SetTarget(
                        weight = set.weightKg,
                        reps = set.reps,
                        duration = set.durationSeconds,
                        distance = set.distanceKm?.let { it * 1000 },
                        rpe = set.rpe,
                    )
                    SessionSet(
                        type = set.type,
                        target = payload, actual = payload,
                        completedAt = import.start.plusSecondsDouble(index * span / totalSets),
                    )
                }
                val exercise = SessionExercise(
                    exerciseId = exerciseId, sets = sets, note = entry.notes,
                )
                val existing = entry.supersetId?.let { groups[it] }
                if (existing != null) {
                    blocks[existing] = blocks[existing].copy(
                        exercises = blocks[existing].exercises + exercise,
                    )
                } else {
                    entry.supersetId?.let { groups[it] = blocks.size }
                    blocks += SessionBlock.create(listOf(exercise), 0)
                }
            }
            if (blocks.isEmpty()) continue
            add(
                CompletedWorkout(
                    name = import.title,
                    startedAt = import.start,
                    endedAt = import.start.plusSecondsDouble(span),
                    blocks = blocks,
                    visits = blocks.map { block ->
                        BlockVisit(
                            blockId = block.id,
                            at = block.allSets.mapNotNull { it.completedAt }.minOrNull()
                                ?: import.start,
                        )
                    },
                    notes = import.notes,
                    source = source,
                )
            )
        }
    }
}
