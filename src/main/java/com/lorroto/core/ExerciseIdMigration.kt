package com.lorroto.core

/**
 * Remaps workout and routine references from old exercise ids to replacement ids.
 * Only exercises whose id appears in the given map change.
 */
object ExerciseIdMigration {

  /** Blocks with remapped exercise ids, or null when no exercise id was mapped. */
  fun remapSessionBlocks(
      blocks: List<SessionBlock>,
      map: Map<String, String>
  ): List<SessionBlock>? {
    var changed = false
    val out =
        blocks.map { block ->
          val exercises =
              block.exercises.map { e ->
                val to = map[e.exerciseId] ?: return@map e
                changed = true
                e.copy(exerciseId = to)
              }
          block.copy(exercises = exercises)
        }
    // Returning null when nothing matched lets callers skip writing back a workout that is
    // unchanged.
    return out.takeIf { changed }
  }

  /** Plan blocks with remapped exercise ids, or null when no exercise id was mapped. */
  fun remapRoutineBlocks(
      blocks: List<RoutineBlock>,
      map: Map<String, String>
  ): List<RoutineBlock>? {
    var changed = false
    val out =
        blocks.map { block ->
          val exercises =
              block.exercises.map { e ->
                val to = map[e.exerciseId] ?: return@map e
                changed = true
                e.copy(exerciseId = to)
              }
          block.copy(exercises = exercises)
        }
    return out.takeIf { changed }
  }

  /** The workout with remapped ids, or null when nothing in it uses a mapped id. */
  fun remap(workout: CompletedWorkout, map: Map<String, String>): CompletedWorkout? =
      remapSessionBlocks(workout.blocks, map)?.let { workout.copy(blocks = it) }

  /** Same for routines. */
  fun remap(routine: Routine, map: Map<String, String>): Routine? =
      remapRoutineBlocks(routine.blocks, map)?.let { routine.copy(blocks = it) }

  /**
   * Exercise notes follow their exercise. Notes under unmapped ids stay as they are;
   * notes under mapped ids move to the new id, unless a note already exists under
   * that new id, in which case the moved note is dropped.
   */
  fun remapNotes(
      notes: Map<String, String>,
      map: Map<String, String>
  ): Map<String, String> {
    // Insertion order puts the kept notes first, in their original order, then the moved ones.
    val out = LinkedHashMap<String, String>()
    for ((id, note) in notes) {
      if (map[id] == null) out[id] = note
    }
    for ((id, note) in notes) {
      val to = map[id] ?: continue
      // The check is against the input notes, so when two old ids map to one new id, the later
      // note wins.
      if (to in notes) continue // an existing note under the new id wins
      out[to] = note
    }
    return out
  }

  /**
   * The workout with every reference to [from] swapped to [to], or null when it
   * doesn't use [from] or its source isn't in [sources] (null means any source).
   */
  fun replacing(
      workout: CompletedWorkout,
      from: String,
      to: String,
      sources: Set<WorkoutSource>? = null
  ): CompletedWorkout? {
    // This filter runs before any remapping, so a workout from another source is never copied.
    if (sources != null && workout.source !in sources) return null
    return remap(workout, mapOf(from to to))
  }
}
