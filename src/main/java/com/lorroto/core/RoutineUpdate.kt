package com.lorroto.core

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
                    if (index == null) ex else ex.copy(rest = sessionBlock.rest(index))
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
                target = (if (set.isCompleted) set.actual else set.target).copy(rest = null),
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
            rest = rest,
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
            merged = merged.copy(rest = block.rest(index))
        }
        return merged
    }

    /// Value equality of two routine exercises: same rest, and sets of the same types with
    /// the same targets (ignoring the per-set rest).
    fun sameValues(a: RoutineExercise, b: RoutineExercise, restA: Int, restB: Int): Boolean {
        // zip stops at the shorter list. Without the size check, a set list that is a prefix of
        // the other would compare equal.
        if (a.sets.size != b.sets.size || restA != restB) return false
        return a.sets.zip(b.sets).all { (x, y) ->
            x.type == y.type && x.target.copy(rest = null) == y.target.copy(rest = null)
        }
    }
}
