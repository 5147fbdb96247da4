package com.lorroto.core

import java.time.Instant

object RoutineUpdate {

    // Position of a session exercise: its block index and its index within that block.
    private data class Place(val block: Int, val index: Int)

    /// Regroups the routine's exercises after today's session. Exercises whose counterparts
    /// share a session block form one routine block, in the order the groups are first met;
    /// exercises without a counterpart stay grouped by their routine block. Where a group's
    /// exercises differ from its routine block, they follow today's order and take the
    /// session block's rests.
    fun regrouped(
        blocks: List<RoutineBlock>,
        session: WorkoutSession,
        counterpart: Map<String, String>,
    ): List<RoutineBlock> {
        /**
         * If two session exercises share an id, the later one's place wins.
         */
        val places = hashMapOf<String, Place>()
        session.blocks.forEachIndexed { b, block ->
            block.exercises.forEachIndexed { i, ex -> places[ex.id] = Place(b, i) }
        }
        fun todayPlace(exercise: RoutineExercise): Place? =
            counterpart[exercise.id]?.let { places[it] }

        // Keys are "s<session block index>" for exercises placed today and "r<routine block id>"
        // for the others, so the two kinds never share a group.
        val order = mutableListOf<String>()
        val grouped = hashMapOf<String, MutableList<RoutineExercise>>()
        val origin = hashMapOf<String, RoutineBlock>()
        for (block in blocks) {
            for (exercise in block.exercises) {
                val place = todayPlace(exercise)
                val key = place?.let { "s${it.block}" } ?: "r${block.id}"
                // The first exercise seen for a key fixes the group's place in the result and its
                // origin block. For example, routine blocks A=[x,y] and B=[z], with x and z in
                // session block 0, give order [s0, rA], and s0 takes A as origin.
                if (grouped[key] == null) {
                    order.add(key)
                    origin[key] = block
                }
                grouped.getOrPut(key) { mutableListOf() }.add(exercise)
            }
        }
        val taken = hashSetOf<String>()
        return order.mapNotNull { key ->
            val original = origin[key] ?: return@mapNotNull null
            val exercisesOfBlock = grouped[key] ?: return@mapNotNull null
            val first = exercisesOfBlock.firstOrNull()?.let(::todayPlace)
            // An unchanged grouping keeps its stored exercises and rests.
            val unchanged = exercisesOfBlock.map { it.id } == original.exercises.map { it.id }
            var block = original
            // "r" groups hold no exercise with a place today, so first is null. They keep their
            // stored order, rests and block fields even when they hold only part of their routine
            // block.
            val exercises = if (unchanged || first == null) {
                exercisesOfBlock
            } else {
                val sessionBlock = session.blocks[first.block]
                // Today's order; each exercise takes the rest of its seat in the session block.
                val sorted = exercisesOfBlock.sortedBy { todayPlace(it)?.index ?: 0 }
                // The group keeps the id and other fields of its origin block; only the two rest
                // fields change.
                block = block.copy(
                    restSeconds = sessionBlock.restSeconds,
                    restBetweenExercises = sessionBlock.restBetweenExercises,
                )
                sorted.map { ex ->
                    val index = todayPlace(ex)?.index
                    if (index == null) ex else ex.copy(restSeconds = sessionBlock.rest(index))
                }
            }
            // Several groups can come from the same routine block; later ones get a new id.
            if (!taken.add(block.id)) block = block.copy(id = newUuid())
            block.copy(exercises = exercises)
        }
    }

    /// Rebuilds a routine exercise's planned sets from this session: completed sets use their
    /// actual values, the others their targets. `keeping` (the exercise's current planned sets)
    /// donates the ids by position; sets beyond it get new ids.
    fun plannedSets(e: SessionExercise, keeping: List<PlannedSet> = emptyList()): List<PlannedSet> =
        e.sets.mapIndexed { i, set ->
            PlannedSet(
                id = if (i < keeping.size) keeping[i].id else newUuid(),
                type = set.type,
                target = if (set.isCompleted) set.actual else set.target,
            )
        }

    /// The routine exercise with today's played values written back: sets, note, bar weight
    /// and rest. An exercise without a minimum rep count gets the range from its progression.
    fun merged(
        r: RoutineExercise,
        routineBlock: RoutineBlock,
        rest: Int,
        e: SessionExercise,
        session: WorkoutSession,
    ): RoutineExercise {
        val range = if (r.repsMin == null) Progression.range(r) else null
        val base = if (range != null) r.copy(repsMin = range.first, repsMax = range.last) else r
        // A null session note keeps the routine note, but bar weight is always today's value, null
        // included.
        var merged = base.copy(
            sets = plannedSets(e, r.sets),
            note = e.note ?: r.note,
            barWeight = e.barWeight,
            restSeconds = rest,
        )
        // The exercise takes its session seat's rest only when that session block still
        // belongs to this routine block and has the same number of exercises.
        val sessionBlocks = session.blocks
        val block = sessionBlocks.firstOrNull { block -> block.exercises.any { it.id == e.id } }
        // This is -1 when e is in no session block. The check below then keeps the passed-in rest.
        val index = block?.exercises?.indexOfFirst { it.id == e.id } ?: -1
        if (block != null && index >= 0 &&
            block.routineBlockId == routineBlock.id &&
            block.exercises.size == routineBlock.exercises.size
        ) {
            merged = merged.copy(restSeconds = block.rest(index))
        }
        return merged
    }

    /// Value equality of two routine exercises: same rest, and sets of the same types with
    /// the same targets.
    fun sameValues(a: RoutineExercise, b: RoutineExercise, restA: Int, restB: Int): Boolean {
        // zip stops at the shorter list. Without the size check, a set list that is a prefix of
        // the other would compare equal.
        if (a.sets.size != b.sets.size || restA != restB) return false
        return a.sets.zip(b.sets).all { (x, y) ->
            x.type == y.type && x.target == y.target
        }
    }
}

/**
 * Pairs each routine exercise id with the session exercise that performed it. Session exercises
 * stamped with a routine exercise id match by that id alone; when none is stamped, each routine
 * exercise takes the first unclaimed session exercise of the same catalog exercise.
 */
private fun Routine.matches(session: WorkoutSession): Map<String, SessionExercise> {
  val matched = LinkedHashMap<String, SessionExercise>()
  val orphans = session.blocks.flatMap { it.exercises }.toMutableList()
  val routineExercises = blocks.flatMap { it.exercises }
  val routineIds = routineExercises.map { it.id }.toSet()
  for (exercise in orphans) {
    val id = exercise.routineExerciseId ?: continue
    // If two session exercises carry the same routine exercise id, the later one wins.
    if (id in routineIds) matched[id] = exercise
  }
  // Once any session exercise carries a routine exercise id, catalog matching is skipped entirely,
  // so unstamped routine exercises stay unmatched and count as removed.
  if (orphans.any { it.routineExerciseId != null }) return matched
  for (entry in routineExercises) {
    if (matched[entry.id] != null) continue
    val index = orphans.indexOfFirst { it.exerciseId == entry.exerciseId }
    // Removing the claimed exercise keeps one session exercise from matching two routine exercises
    // of the same catalog exercise.
    if (index >= 0) matched[entry.id] = orphans.removeAt(index)
  }
  return matched
}

/**
 * What folding the session into the routine would change: removed, replaced and added exercises,
 * superset regrouping, and whether any matched exercise's values differ from the routine's.
 * Added exercises count only once they have completed sets.
 */
fun Routine.changes(session: WorkoutSession): RoutineChanges {
  val matched = matches(session)
  val matchedIds = matched.values.map { it.id }.toSet()
  var values = false
  val items = mutableListOf<RoutineChanges.Item>()
  for (block in blocks) {
    block.exercises.forEachIndexed { index, current ->
      val performed = matched[current.id]
      if (performed == null) {
        items.add(RoutineChanges.Item(current.id, RoutineChanges.Kind.Removed(current.exerciseId)))
        return@forEachIndexed
      }
      // Replacements are keyed by the session exercise id, removals by the routine exercise id;
      // updated checks acceptance with the same keys.
      if (performed.exerciseId != current.exerciseId) {
        items.add(
          RoutineChanges.Item(
            performed.id,
            RoutineChanges.Kind.Replaced(current.exerciseId, performed.exerciseId),
          )
        )
        return@forEachIndexed
      }
      val rest = block.rest(index)
      val merged = RoutineUpdate.merged(current, block, rest, performed, session)
      // A merged exercise without its own rest is compared using the block's rest.
      if (!RoutineUpdate.sameValues(merged, current, merged.restSeconds ?: rest, rest)) values = true
    }
  }
  for (exercise in session.blocks.flatMap { it.exercises }) {
    // Unmatched exercises with no completed sets are not reported as additions.
    if (exercise.id !in matchedIds && exercise.completedSets.isNotEmpty()) {
      items.add(RoutineChanges.Item(exercise.id, RoutineChanges.Kind.Added(exercise.exerciseId)))
    }
  }
  val supersets = supersetChanges(session, matched)
  if (supersets != null) {
    // This fixed id must equal the one updated checks to apply the regrouping.
    items.add(
      RoutineChanges.Item(
        "5E5E5E5E-0000-4000-8000-5E5E5E5E5E5E",
        RoutineChanges.Kind.Supersets(supersets.first, supersets.second),
      )
    )
  }
  return RoutineChanges(values, items)
}

/**
 * How the session's superset grouping deviates from the routine's, as catalog exercise ids:
 * first the session supersets that don't mirror exactly one routine superset, then the routine
 * supersets whose matched exercises the session spread over more than one block. Null when
 * neither occurs.
 */
private fun Routine.supersetChanges(
  session: WorkoutSession,
  matched: Map<String, SessionExercise>,
): Pair<List<List<String>>, List<List<String>>>? {
  val inverse = matched.entries.associate { it.value.id to it.key }
  val routineBlockOf = blocks.flatMap { block -> block.exercises.map { it.id to block } }.toMap()
  val splits = mutableListOf<List<String>>()
  for (block in session.blocks) {
    if (!block.isSuperset) continue
    val mapped = block.exercises.map { inverse[it.id]?.let { id -> routineBlockOf[id] } }
    // An empty superset fails the size check before mapped[0] is read, so it is reported as a
    // split.
    val whole = mapped.none { it == null } && mapped.map { it?.id }.toSet().size == 1 && mapped[0]?.isSuperset == true
    if (!whole) splits.add(block.exercises.map { it.exerciseId })
  }
  // Maps session exercise id to session block id.
  val routineIds = session.blocks.flatMap { block -> block.exercises.map { it.id to block.id } }.toMap()
  val merges = mutableListOf<List<String>>()
  for (block in blocks) {
    if (!block.isSuperset) continue
    val ids = block.exercises.mapNotNull { matched[it.id]?.let { found -> routineIds[found.id] } }
    // Unmatched routine exercises are ignored, so a superset with one matched exercise never
    // counts as spread.
    if (ids.toSet().size > 1) merges.add(block.exercises.map { it.exerciseId })
  }
  if (splits.isEmpty() && merges.isEmpty()) return null
  return splits to merges
}

/**
 * The routine with the session folded in. Matched exercises take the session's values when
 * [values] is set; removals, replacements and additions apply only when their id is in
 * [accepted], and the session's superset grouping only when the superset item is accepted.
 * Replaced exercises carry the new catalog id with merged values. Added exercises get the
 * session's rest timer (or 90s) and follow the routine block of the last matched exercise
 * before them. The update time is always set to [at].
 */
fun Routine.updated(
  session: WorkoutSession,
  values: Boolean = true,
  accepted: Set<String> = emptySet(),
  at: Instant = Instant.now(),
): Routine {
  val matched = matches(session)
  val matchedIds = matched.values.map { it.id }.toSet()
  val added = mutableListOf<RoutineBlock>()
  val addedByExercise = mutableMapOf<String?, MutableList<SessionExercise>>()
  val lastGroup = blocks.flatMap { block -> block.exercises.map { it.id to block.id } }.toMap()
  var addedGroup: String? = null
  for (exercise in session.blocks.flatMap { it.exercises }) {
    val current = matched.entries.firstOrNull { it.value.id == exercise.id }?.key
    if (current != null) {
      // Later additions follow this routine block; additions before any matched exercise are keyed
      // under null and placed first.
      addedGroup = lastGroup[current]
    } else if (exercise.id !in matchedIds && exercise.id in accepted) {
      addedByExercise.getOrPut(addedGroup) { mutableListOf() }.add(exercise)
    }
  }
  // A copy of routine id to session id; addedBlocks extends it with the new exercises so
  // regrouping can find them.
  val sessionFor = LinkedHashMap(matched.mapValues { it.value.id })
  added.addAll(addedBlocks(addedByExercise, sessionFor, null))
  blocks.forEach { block ->
    val kept = block.exercises.flatMapIndexed { index, current ->
      val performed = matched[current.id]
      val exercise = when {
        performed == null -> if (current.id in accepted) null else current
        performed.exerciseId != current.exerciseId ->
          if (performed.id in accepted) {
            RoutineUpdate.merged(current, block, block.rest(index), performed, session)
              .copy(exerciseId = performed.exerciseId)
          } else {
            current
          }
        values -> RoutineUpdate.merged(current, block, block.rest(index), performed, session)
        else -> current
      }
      listOfNotNull(exercise)
    }
    if (kept.isNotEmpty()) added.add(block.copy(exercises = kept))
    // Additions follow their routine block even when that block was dropped.
    added.addAll(addedBlocks(addedByExercise, sessionFor, block.id))
  }
  val regrouped = if ("5E5E5E5E-0000-4000-8000-5E5E5E5E5E5E" in accepted) {
    RoutineUpdate.regrouped(added, session, sessionFor)
  } else {
    added
  }
  return copy(blocks = regrouped, updatedAt = at)
}

/** One new single-exercise block per accepted session addition that follows the given routine block. */
private fun addedBlocks(
  addedByExercise: Map<String?, List<SessionExercise>>,
  sessionFor: MutableMap<String, String>,
  previous: String?,
): List<RoutineBlock> = addedByExercise[previous].orEmpty().map { session ->
  val rest = session.restSeconds ?: 90
  val exercise = RoutineExercise(
    exerciseId = session.exerciseId,
    sets = RoutineUpdate.plannedSets(session),
    note = session.note,
    barWeight = session.barWeight,
    restSeconds = rest,
  )
  // Lets regrouping place the new exercise by its session exercise.
  sessionFor[exercise.id] = session.id
  RoutineBlock.create(listOf(exercise), rest)
}

/** Whether the session would change anything a user can see or tune vs the routine (see [changes]). */
fun Routine.differs(session: WorkoutSession): Boolean = !changes(session).isEmpty
