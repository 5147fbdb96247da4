package com.lorroto.core

import java.time.Instant
import kotlin.math.abs
import kotlin.math.max

/** Pure functions that build a workout session from a routine, read it, and edit it.
 *
 * The cursor is derived from `SessionBlock.nextPosition`, not stored. Functions that change
 * state return a new value and take the instant as a parameter. Edits only touch the live
 * session; the routine is never changed.
 */

// MARK: - Building

/** A fresh session from a routine. Actuals the plan leaves empty are pre-filled from
 * `previous`. */
fun WorkoutSession.Companion.fromRoutine(
    routine: Routine,
    at: Instant,
    previous: (String) -> PreviousPerformance? = { null },
    suggestion: (RoutineExercise) -> ProgressionSuggestion? = { null },
    prefill: Boolean = true,
): WorkoutSession {
    val blocks = routine.blocks.map { block ->
        val exercises = block.exercises.mapIndexed { exerciseIndex, exercise ->
            val prior = previous(exercise.exerciseId)
            // Warmups and working sets are counted separately, so each set is matched to last time
            // by its position within its own type. For example, the plan [W, W, N, N] numbers its
            // sets 0, 1, 0, 1, and the third set reads the first working set of the previous
            // session.
            var warmupIndex = 0
            var workingIndex = 0
            val sets = exercise.sets.map { planned ->
                val number: Int
                if (planned.type == SetType.WARMUP) {
                    number = warmupIndex
                    warmupIndex++
                } else {
                    number = workingIndex
                    workingIndex++
                }
                val earlier = prior?.match(planned.type, number)
                var actual = planned.target
                // Only empty fields take the earlier value; a value the plan sets always wins over
                // last time's.
                if (actual.weight == null) actual = actual.copy(weight = earlier?.weight)
                if (actual.reps == null) actual = actual.copy(reps = earlier?.reps)
                if (actual.duration == null) actual = actual.copy(duration = earlier?.duration)
                SessionSet(
                    type = planned.type,
                    target = planned.target,
                    actual = actual,
                    previous = earlier,
                )
            }
            val built = SessionExercise(
                exerciseId = exercise.exerciseId,
                sets = sets,
                note = exercise.note,
                barWeight = exercise.barWeight,
                restSeconds = block.rest(exerciseIndex),
                routineExerciseId = exercise.id,
                suggestion = suggestion(exercise),
            )
            // With prefill on, the suggestion is applied on top of the actuals already filled from
            // last time.
            if (prefill) built.applySuggestion() else built
        }
        SessionBlock.create(
            exercises = exercises,
            restSeconds = block.restSeconds,
            restBetweenExercises = block.restBetweenExercises,
            routineBlockId = block.id,
        )
    }
    return WorkoutSession.create(routine.name, at, blocks, routineId = routine.id)
}

/** An ad-hoc session: no preset, exercises added as you go. */
fun WorkoutSession.Companion.empty(at: Instant, name: String = t("Workout")): WorkoutSession =
    WorkoutSession.create(name, at, emptyList())

// MARK: - Suggestions

/** Apply pending ease-in and rebuild suggestions once, and move blocks made only of untouched
 * optional exercises to the end. The current block and supersets are never moved. Marks the
 * plan as consumed. */
fun WorkoutSession.applyEaseIn(): WorkoutSession {
    val easeIn = easeIn ?: return this
    val updated = blocks.map { block ->
        block.copy(exercises = block.exercises.map { exercise ->
            when (exercise.suggestion?.kind) {
                ProgressionSuggestion.Kind.EASE_IN, ProgressionSuggestion.Kind.REBUILD -> {
                    // A null flag counts as not applied. Exercises already applied are left alone,
                    // so a repeat call does not apply the suggestion twice.
                    if (exercise.suggestionApplied ?: false) exercise else exercise.applySuggestion()
                }
                else -> exercise
            }
        })
    }

    // A block moves only when every exercise in it is in the optional set and none has a completed
    // set. `all` is true on an empty list, so a non-current block with no exercises moves too.
    val optional = updated.filter { block ->
        block.id != currentBlockId && !block.isSuperset &&
            block.exercises.all { easeIn.optional.contains(it.exerciseId) && it.completedSets.isEmpty() }
    }
    val optionalIds = optional.map { it.id }.toSet()
    // Moved blocks keep their relative order and go after all the others.
    return copy(
        blocks = updated.filter { !optionalIds.contains(it.id) } + optional,
        easeIn = easeIn.copy(applied = true),
    )
}

/** Accept the suggestion of one exercise. */
fun WorkoutSession.applySuggestion(sessionExerciseId: String): WorkoutSession {
    val (b, e) = locateExercise(sessionExerciseId) ?: return this
    return withExercise(b, e) { it.applySuggestion() }
}

// MARK: - Inspection

/** The index of the block the user is in; null when none is current or it is gone. */
val WorkoutSession.currentBlockIndex: Int?
    get() {
        val id = currentBlockId ?: return null
        return blocks.indexOfFirst { it.id == id }.takeIf { it >= 0 }
    }

val WorkoutSession.currentBlock: SessionBlock?
    get() = currentBlockIndex?.let { blocks[it] }

/** Where you are and what comes next. Null when no block is current or the current block
 * has no next set. */
val WorkoutSession.cursor: SessionCursor?
    get() {
        val b = currentBlockIndex ?: return null
        // A current block with no next position also gives no cursor.
        val p = blocks[b].nextPosition ?: return null
        return SessionCursor(b, p.exerciseIndex, p.setIndex)
    }

val WorkoutSession.currentExercise: SessionExercise?
    get() {
        val p = cursor ?: return null
        return blocks[p.blockIndex].exercises[p.exerciseIndex]
    }

val WorkoutSession.currentSet: SessionSet?
    get() {
        val p = cursor ?: return null
        return blocks[p.blockIndex].exercises[p.exerciseIndex].sets[p.setIndex]
    }

val WorkoutSession.pendingBlocks: List<SessionBlock> get() = blocks.filter { !it.isCompleted }

val WorkoutSession.isComplete: Boolean get() = blocks.all { it.isCompleted }

/** The first unfinished block other than the current one. */
val WorkoutSession.suggestedBlock: SessionBlock?
    get() = blocks.firstOrNull { it.id != currentBlockId && !it.isCompleted }

fun WorkoutSession.status(blockId: String): BlockStatus {
    val index = blocks.indexOfFirst { it.id == blockId }
    // An unknown id reports NotStarted and does not throw.
    if (index < 0) return BlockStatus.NotStarted
    val block = blocks[index]
    if (block.isCompleted) return BlockStatus.Completed
    if (blockId == currentBlockId) {
        return BlockStatus.Current(block.completedCount, block.totalCount)
    }
    if (block.completedCount > 0) {
        return BlockStatus.Partial(block.completedCount, block.totalCount)
    }
    // A block with no completed sets counts as skipped once some visit went to a block placed
    // after it. A visit whose block is gone gives -1, which never exceeds a real index.
    return if (visits.any { v -> (blocks.indexOfFirst { it.id == v.blockId }) > index }) {
        BlockStatus.Skipped
    } else {
        BlockStatus.NotStarted
    }
}

/** Seconds from the start to `at`. */
fun WorkoutSession.elapsed(at: Instant): Double = max(0.0, secondsBetween(startedAt, at))

/** Seconds left on the rest timer; null outside rest phase. */
fun WorkoutSession.restRemaining(at: Instant): Double? {
    val rest = phase as? WorkoutPhase.Resting ?: return null
    // Clamped so an overdue timer reads 0, not a negative number.
    return rest.timer?.let { max(0.0, secondsBetween(at, it.endsAt)) }
}

/** Seconds left on the timed-set countdown; null outside timing phase. */
fun WorkoutSession.timedRemaining(at: Instant): Double? {
    val timing = phase as? WorkoutPhase.Timing ?: return null
    return timing.timer?.let { max(0.0, secondsBetween(at, it.endsAt)) }
}

/** The position of a set counted from 1 within its exercise, warmups excluded; null for
 * warmups, which carry none. */
fun WorkoutSession.workingSetNumber(
    blockIndex: Int,
    exerciseIndex: Int,
    setIndex: Int
): Int? {
    val sets = blocks[blockIndex].exercises[exerciseIndex].sets
    if (sets[setIndex].type == SetType.WARMUP) return null
    // For example, sets [W, N, W, N] with setIndex 3 count the N sets at 1 and 3, which gives 2.
    return sets.subList(0, setIndex + 1).count { it.type != SetType.WARMUP }
}

/** The cursor of a set by id; null when it is no longer in the session. */
fun WorkoutSession.locate(setId: String): SessionCursor? {
    for ((b, block) in blocks.withIndex()) {
        for ((e, exercise) in block.exercises.withIndex()) {
            val s = exercise.sets.indexOfFirst { it.id == setId }
            if (s >= 0) return SessionCursor(b, e, s)
        }
    }
    return null
}

/** The block and exercise index of an exercise by id; null when it is no longer in the
 * session. */
fun WorkoutSession.locateExercise(sessionExerciseId: String): Pair<Int, Int>? {
    for ((b, block) in blocks.withIndex()) {
        val e = block.exercises.indexOfFirst { it.id == sessionExerciseId }
        if (e >= 0) return b to e
    }
    return null
}

/** The ring length to show for the current timer: the planned length or the timer's span,
 * whichever is longer, and at least one second. Null outside a timer phase. */
val WorkoutSession.timerRingLength: Double?
    get() {
        return when (val p = phase) {
            is WorkoutPhase.Resting -> max(
                p.timer.plannedSeconds.toDouble(),
                max(secondsBetween(p.timer.startedAt, p.timer.endsAt), 1.0)
            )
            is WorkoutPhase.Timing -> {
                // Planned length falls back from actual duration to target duration to 0. A set
                // that can no longer be found leaves 0, so the timer's span decides. For example,
                // a planned 60 with a timer extended to 75 gives 75.
                var planned = 0.0
                val c = locate(p.timer.setId)
                if (c != null) {
                    val s = blocks[c.blockIndex].exercises[c.exerciseIndex].sets[c.setIndex]
                    planned = s.actual.duration ?: s.target.duration ?: 0.0
                }
                max(planned, max(secondsBetween(p.timer.startedAt, p.timer.endsAt), 1.0))
            }
            WorkoutPhase.Lifting -> null
        }
    }

// MARK: - Step wrappers (engine-equivalent result pairs)

// Each runs one SessionEngine step and returns the resulting session with its events.

fun WorkoutSession.completeSet(setId: String? = null, at: Instant): WorkoutStep {
    // The engine works on its own session value `s`; the receiver is left unchanged.
    val engine = SessionEngine(this)
    val events = engine.completeSet(setId, at)
    return WorkoutStep(engine.s, events)
}

fun WorkoutSession.toggleSet(setId: String, at: Instant): WorkoutStep {
    // Only a set found and completed is un-completed, which produces no events. An unknown or open
    // set goes to completeSet.
    val s = blocks.flatMap { it.allSets }.firstOrNull { it.id == setId }
    if (s?.isCompleted == true) {
        return WorkoutStep(uncompleteSet(setId, at), emptyList())
    }
    return completeSet(setId, at)
}

fun WorkoutSession.endRest(at: Instant, skipped: Boolean): WorkoutStep {
    val engine = SessionEngine(this)
    val events = engine.endRest(at, skipped, true)
    // The session is touched only when the step produced events, so a no-op leaves updatedAt and
    // revision as they were.
    if (events.isNotEmpty()) engine.touch(at)
    return WorkoutStep(engine.s, events)
}

fun WorkoutSession.adjustTimer(by: Double, at: Instant): WorkoutStep {
    val engine = SessionEngine(this)
    val events = engine.adjustTimer(by, at)
    return WorkoutStep(engine.s, events)
}

fun WorkoutSession.startTimedSet(at: Instant, defaultDuration: Double = 60.0): WorkoutStep {
    val engine = SessionEngine(this)
    val events = engine.startTimedSet(at, defaultDuration)
    return WorkoutStep(engine.s, events)
}

fun WorkoutSession.finishTimedSet(at: Instant): WorkoutStep {
    val engine = SessionEngine(this)
    val events = engine.finishTimedSet(at)
    return WorkoutStep(engine.s, events)
}

fun WorkoutSession.tick(at: Instant): WorkoutStep {
    val engine = SessionEngine(this)
    val events = when (engine.s.phase) {
        is WorkoutPhase.Resting -> {
            // Before endsAt a tick yields no events and leaves the session untouched. Once due, it
            // behaves like endRest with skipped = false.
            if (at >= (engine.s.phase as WorkoutPhase.Resting).timer.endsAt) {
                engine.endRest(at, false, true).also { if (it.isNotEmpty()) engine.touch(at) }
            } else {
                emptyList()
            }
        }
        is WorkoutPhase.Timing -> {
            if (at >= (engine.s.phase as WorkoutPhase.Timing).timer.endsAt) {
                engine.finishTimedSet(at)
            } else {
                emptyList()
            }
        }
        WorkoutPhase.Lifting -> emptyList()
    }
    return WorkoutStep(engine.s, events)
}

fun WorkoutSession.requestSwitch(at: Instant): WorkoutStep {
    // With no current block there is nothing to switch from: the session is unchanged and no event
    // is emitted.
    val current = currentBlockId ?: return WorkoutStep(this, emptyList())
    val session = copy(upNext = UpNextPrompt(reason = UpNextReason.SWITCHING, fromBlockId = current))
        .touched(at)
    return WorkoutStep(session, listOf(WorkoutEvent.UpNextPrompted(UpNextReason.SWITCHING)))
}

fun WorkoutSession.dismissUpNext(at: Instant): WorkoutSession = copy(upNext = null).touched(at)

fun WorkoutSession.switchTo(blockId: String, at: Instant): WorkoutStep {
    val engine = SessionEngine(this)
    val events = engine.switchTo(blockId, at)
    return WorkoutStep(engine.s, events)
}

// MARK: - Editing the past / the future

/** Edit a set's actuals and, optionally, its type.
 * A completed set stays completed; an uncompleted one stays uncompleted.
 *
 * When weight, reps or duration actually change, the suggestion is dropped for this set. */
fun WorkoutSession.updateSet(
    setId: String,
    weight: Some<Double?>? = null,
    reps: Some<Int?>? = null,
    duration: Some<Double?>? = null,
    rpe: Some<Double?>? = null,
    type: SetType? = null,
    at: Instant,
): WorkoutSession {
    val cursor = locate(setId) ?: return this
    val current = setAt(cursor)
    var actual = current.actual
    if (weight != null) actual = actual.copy(weight = weight.value)
    if (reps != null) actual = actual.copy(reps = reps.value)
    if (duration != null) actual = actual.copy(duration = duration.value)
    if (rpe != null) actual = actual.copy(rpe = rpe.value)
    // A null type keeps the set's type. completedAt is not touched, so the set's completion state
    // carries over.
    var next = withSet(cursor) { it.copy(type = type ?: it.type, actual = actual) }
    // Only weight, reps or duration count here; an RPE-only edit keeps the suggestion.
    if (valuesChanged(current.actual, actual)) {
        next = next.withExercise(cursor.blockIndex, cursor.exerciseIndex) {
            it.dropSuggestion(cursor.setIndex, changed = true)
        }
    }
    return next.touched(at)
}

/** Whether weight, reps or duration differ; weights and durations within 0.001 count as
 * equal. */
private fun valuesChanged(old: SetTarget, new: SetTarget): Boolean {
    // Doubles within 0.001 are equal; a null compared with a value always differs. For example,
    // 100.0 and 100.0005 are equal, while null and 0.0 differ. Reps are compared exactly.
    fun differ(a: Double?, b: Double?): Boolean =
        if (a != null && b != null) abs(a - b) > 0.001 else (a == null) != (b == null)
    return differ(old.weight, new.weight) ||
        old.reps != new.reps ||
        differ(old.duration, new.duration)
}

/** Copy the values that changed on a set (compared with `changedFrom`) onto the later sets of
 * the same type that are not completed yet. */
fun WorkoutSession.applyToRemaining(
    setId: String,
    changedFrom: SetTarget,
    at: Instant,
): WorkoutSession {
    val cursor = locate(setId) ?: return this
    val sets = blocks[cursor.blockIndex].exercises[cursor.exerciseIndex].sets
    val edited = sets[cursor.setIndex]
    val a = edited.actual
    // `same` compares exactly, unlike valuesChanged, so a change under 0.001 is still copied to
    // later sets.
    val weight = same(a.weight, changedFrom.weight)
    val reps = a.reps == changedFrom.reps
    val duration = same(a.duration, changedFrom.duration)
    val other = a.distance == changedFrom.distance &&
        a.level == changedFrom.level &&
        a.incline == changedFrom.incline &&
        a.speed == changedFrom.speed &&
        a.cadence == changedFrom.cadence &&
        a.calories == changedFrom.calories
    // When nothing changed, the same session comes back without a revision bump.
    if (weight && reps && duration && other) return this

    val updated = sets.mapIndexed { i, s ->
        // Only later sets of the same type that are not completed take the new values.
        if (i <= cursor.setIndex || s.type != edited.type || s.isCompleted) return@mapIndexed s
        var sa = s.actual
        // Only the fields that changed overwrite later sets; every other field on those sets stays
        // as it is.
        if (!weight) sa = sa.copy(weight = a.weight)
        if (!reps) sa = sa.copy(reps = a.reps)
        if (!duration) sa = sa.copy(duration = a.duration)
        if (a.distance != changedFrom.distance) sa = sa.copy(distance = a.distance)
        if (a.level != changedFrom.level) sa = sa.copy(level = a.level)
        if (a.incline != changedFrom.incline) sa = sa.copy(incline = a.incline)
        if (a.speed != changedFrom.speed) sa = sa.copy(speed = a.speed)
        if (a.cadence != changedFrom.cadence) sa = sa.copy(cadence = a.cadence)
        if (a.calories != changedFrom.calories) sa = sa.copy(calories = a.calories)
        s.copy(actual = sa)
    }
    return withExercise(cursor.blockIndex, cursor.exerciseIndex) { it.copy(sets = updated) }
        .touched(at)
}

private fun same(a: Double?, b: Double?): Boolean =
    if (a != null && b != null) a == b else (a == null) == (b == null)

/** Replace a set's actuals. When weight, reps or duration change, the suggestion is dropped
 * for this set. */
fun WorkoutSession.updateActual(setId: String, values: SetTarget, at: Instant): WorkoutSession {
    val cursor = locate(setId) ?: return this
    val old = setAt(cursor).actual
    var next = withSet(cursor) { it.copy(actual = values) }
    if (valuesChanged(old, values)) {
        next = next.withExercise(cursor.blockIndex, cursor.exerciseIndex) {
            it.dropSuggestion(cursor.setIndex, changed = true)
        }
    }
    return next.touched(at)
}

/** Un-complete a set. */
fun WorkoutSession.uncompleteSet(setId: String, at: Instant): WorkoutSession {
    val cursor = locate(setId) ?: return this
    // Only completedAt is cleared; the logged actuals stay.
    return withSet(cursor) { it.copy(completedAt = null) }.touched(at)
}

/** Add a set to an exercise. A warmup is placed after the warmups, any other set at the end;
 * target and actuals are copied from the nearest set of the same kind. Returns the new id so
 * the caller can focus it. */
fun WorkoutSession.addSet(
    sessionExerciseId: String,
    type: SetType = SetType.NORMAL,
    at: Instant,
): WorkoutEdit<String?> {
    val (b, e) = locateExercise(sessionExerciseId) ?: return WorkoutEdit(this, null)
    val sets = blocks[b].exercises[e].sets
    val template: SessionSet?
    val index: Int
    if (type == SetType.WARMUP) {
        // A warmup copies the last warmup, or the first set when there is none. It goes right
        // after the last warmup; with no warmups indexOfLast is -1, so it goes first. For example,
        // [W, N, N] takes the new warmup at index 1.
        template = sets.lastOrNull { it.type == SetType.WARMUP } ?: sets.firstOrNull()
        index = sets.indexOfLast { it.type == SetType.WARMUP } + 1
    } else {
        // Any other type copies the last non-warmup set, or the last set of any type. An exercise
        // with no sets gives an empty SetTarget.
        template = sets.lastOrNull { it.type != SetType.WARMUP } ?: sets.lastOrNull()
        index = sets.size
    }
    val new = SessionSet(
        type = type,
        target = template?.target ?: SetTarget(),
        actual = template?.actual ?: SetTarget(),
    )
    val next = withExercise(b, e) {
        val updated = it.sets.toMutableList()
        updated.add(index, new)
        it.copy(sets = updated)
    }.touched(at)
    return WorkoutEdit(next, new.id)
}

fun WorkoutSession.removeSet(setId: String, at: Instant): WorkoutSession {
    val engine = SessionEngine(this)
    engine.removeSet(setId, at)
    return engine.s
}

fun WorkoutSession.removeExercise(sessionExerciseId: String, at: Instant): WorkoutSession {
    val engine = SessionEngine(this)
    engine.removeExercise(sessionExerciseId, at)
    return engine.s
}

/** Remove an exercise. When that removes the current block, the cursor is cleared, the phase
 * goes back to lifting, and an up-next prompt is offered if blocks are still pending. */
fun WorkoutSession.removeExerciseAndAsk(sessionExerciseId: String, at: Instant): WorkoutSession {
    val engine = SessionEngine(this)
    // An unknown exercise returns the session unchanged and untouched.
    val (b, _) = engine.s.locateExercise(sessionExerciseId) ?: return engine.s
    val blockId = engine.s.blocks[b].id
    val wasViewing = blockId == engine.s.currentBlockId

    engine.removeExercise(sessionExerciseId, at)
    // The block is looked up again by id, because removing its last exercise can drop the block
    // itself.
    val block = engine.s.blocks.firstOrNull { it.id == blockId }

    // This runs only when the removed exercise took the current block away with it.
    if (wasViewing && block == null) {
        engine.s = engine.s.copy(
            currentBlockId = null,
            phase = WorkoutPhase.Lifting,
            upNext = if (engine.s.pendingBlocks.isEmpty()) null
                else UpNextPrompt(UpNextReason.BLOCK_COMPLETED, blockId),
        )
        engine.touch(at)
    }
    return engine.s
}

// MARK: - Editing the plan during training (exercise swapping, superset building)

/** Insert an exercise as its own block after the current one, or at the end when none is
 * current. Sets are pre-filled from `previous`. Returns the new block's id. */
fun WorkoutSession.addExercise(
    exerciseId: String,
    sets: List<PlannedSet>,
    restSeconds: Int,
    previous: PreviousPerformance? = null,
    at: Instant,
): WorkoutEdit<String> {
    var warmupIndex = 0
    var workingIndex = 0
    // Only weight and reps are filled from last time here; duration stays as planned.
    val sessionSets = sets.map { planned ->
        val number: Int
        if (planned.type == SetType.WARMUP) {
            number = warmupIndex
            warmupIndex++
        } else {
            number = workingIndex
            workingIndex++
        }
        val earlier = previous?.match(planned.type, number)
        var actual = planned.target
        if (actual.weight == null) actual = actual.copy(weight = earlier?.weight)
        if (actual.reps == null) actual = actual.copy(reps = earlier?.reps)
        SessionSet(
            type = planned.type,
            target = planned.target,
            actual = actual,
            previous = earlier,
        )
    }
    val block = SessionBlock.create(
        exercises = listOf(SessionExercise(exerciseId = exerciseId, sets = sessionSets)),
        restSeconds = restSeconds,
    )
    var next = copy(
        blocks = blocks.toMutableList().apply {
            // This `at` is the insert index and shadows the instant only inside `apply`. The
            // `touched(at)` below still gets the instant.
            val at = currentBlockIndex?.plus(1) ?: blocks.size
            add(at, block)
        }
    )
    // The cursor moves to the new block when nothing is current or the current block is done.
    if (next.currentBlockId == null || next.currentBlock?.isCompleted == true) {
        next = next.copy(currentBlockId = block.id)
    }
    return WorkoutEdit(next.touched(at), block.id)
}

/** Swap an exercise for another. Only the sets not yet done are kept, rebuilt from the new
 * exercise's previous time; the note is cleared. */
fun WorkoutSession.replaceExercise(
    sessionExerciseId: String,
    with: String,
    previous: PreviousPerformance? = null,
    at: Instant,
): WorkoutSession {
    val (b, e) = locateExercise(sessionExerciseId) ?: return this
    // Completed sets of the old exercise are not carried over and leave the session with it.
    val remaining = blocks[b].exercises[e].sets.filter { !it.isCompleted }

    var warmupIndex = 0
    var workingIndex = 0
    // The new target keeps only the old reps. Actual reps fall back to the old target when there
    // is nothing from last time. If every set was done, one empty normal set is left so the
    // exercise is never without sets.
    val rebuilt = remaining.map { set ->
        val number: Int
        if (set.type == SetType.WARMUP) {
            number = warmupIndex
            warmupIndex++
        } else {
            number = workingIndex
            workingIndex++
        }
        val earlier = previous?.match(set.type, number)
        SessionSet(
            type = set.type,
            target = SetTarget(reps = set.target.reps),
            actual = SetTarget(
                weight = earlier?.weight,
                reps = earlier?.reps ?: set.target.reps,
            ),
            previous = earlier,
        )
    }.ifEmpty { listOf(SessionSet(type = SetType.NORMAL, target = SetTarget())) }

    return withExercise(b, e) { it.copy(exerciseId = with, sets = rebuilt, note = null) }
        .touched(at)
}

/** Merge the given blocks into the first of them as one superset, with rests from
 * `RestRules.superset`. */
fun WorkoutSession.makeSuperset(blockIds: List<String>, at: Instant): WorkoutSession {
    // Indexes follow session order, not the order of `blockIds`, so the merged block is the
    // earliest one. Unknown ids are ignored, and fewer than two matches change nothing.
    val indexes = blocks.indices.filter { blockIds.contains(blocks[it].id) }
    if (indexes.size < 2) return this
    val first = indexes.first()

    val merged = mutableListOf<SessionExercise>()
    val rests = mutableListOf<Int>()
    for (index in indexes) {
        merged.addAll(blocks[index].exercises)
        // One rest is collected per exercise in merged order, so the rules' output lines up with
        // `merged` by index.
        for (position in blocks[index].exercises.indices) {
            rests.add(blocks[index].rest(position))
        }
    }
    RestRules.superset(rests).forEachIndexed { i, rest ->
        merged[i] = merged[i].copy(restSeconds = rest)
    }

    val cursorInvolved = currentBlockId?.let { blockIds.contains(it) } ?: false
    var next = blocks.toMutableList()
    next[first] = next[first].copy(exercises = merged)
    // Removing from the highest index down keeps the remaining indexes valid. For example, with
    // [1, 3, 4], 4 is removed, then 3.
    indexes.drop(1).reversed().forEach { next.removeAt(it) }

    var session = copy(blocks = next)
    // The merged block keeps the first block's id, so the cursor moves to it when any merged block
    // was current.
    if (cursorInvolved) session = session.copy(currentBlockId = next[first].id)
    return session.touched(at)
}

/** Pull a station out of a superset back into a standalone block after it. Progress is kept. */
fun WorkoutSession.removeFromSuperset(sessionExerciseId: String, at: Instant): WorkoutEdit<String?> {
    val (b, e) = locateExercise(sessionExerciseId) ?: return WorkoutEdit(this, null)
    if (!blocks[b].isSuperset) return WorkoutEdit(this, null)

    val originalBlock = blocks[b]
    val exercises = originalBlock.exercises.toMutableList()
    val standaloneRest = RestRules.standalone(originalBlock.rest(e), originalBlock.longestRest)
    val lifted = exercises.removeAt(e).copy(restSeconds = standaloneRest)
    // Falls back to the superset's longest rest when the lifted exercise has no rest.
    val standalone = SessionBlock.create(
        exercises = listOf(lifted),
        restSeconds = lifted.restSeconds ?: originalBlock.longestRest,
    )

    var next = blocks.toMutableList()
    next[b] = originalBlock.copy(exercises = exercises)
    next.add(b + 1, standalone)

    val cursorWasHere = currentBlockId == originalBlock.id
    var session = copy(blocks = next)
    // The cursor stays on the original block. A prompt is raised only when that block was current
    // and what is left of it is already completed.
    if (cursorWasHere && next[b].isCompleted) {
        session = session.copy(
            upNext = UpNextPrompt(UpNextReason.BLOCK_COMPLETED, originalBlock.id)
        )
    }
    return WorkoutEdit(session.touched(at), standalone.id)
}

/** Break a superset back into single-exercise blocks. Progress is kept. */
fun WorkoutSession.splitSuperset(blockId: String, at: Instant): WorkoutSession {
    val index = blocks.indexOfFirst { it.id == blockId }
    if (index < 0 || !blocks[index].isSuperset) return this
    val originalBlock = blocks[index]
    val fragments = originalBlock.exercises.mapIndexed { i, exercise ->
        val rest = RestRules.standalone(originalBlock.rest(i), originalBlock.longestRest)
        SessionBlock.create(
            exercises = listOf(exercise.copy(restSeconds = rest)),
            restSeconds = rest,
            id = if (i == 0) originalBlock.id else newUuid(),
        )
    }
    val next = blocks.subList(0, index) + fragments + blocks.subList(index + 1, blocks.size)
    return copy(blocks = next).touched(at)
}

// MARK: - Rest trimming

/** Change the rest that follows `sessionExerciseId`, never below zero. */
fun WorkoutSession.setRest(seconds: Int, sessionExerciseId: String, at: Instant): WorkoutSession {
    val (b, e) = locateExercise(sessionExerciseId) ?: return this
    // Negative input is stored as 0.
    return withExercise(b, e) { exercise -> exercise.copy(restSeconds = max(0, seconds)) }
        .touched(at)
}

// MARK: - Wrap-up

fun WorkoutSession.recordHeartRate(bpm: Int, at: Instant): WorkoutSession =
    copy(heartRate = heartRate + HeartRateSample(offset = elapsed(at), bpm = bpm))

/** Keeps the highest value reported, never a sum. */
fun WorkoutSession.recordActiveCalories(kcal: Double): WorkoutSession =
    copy(activeCalories = max(activeCalories ?: 0.0, kcal))

/** End the session. Only completed sets are saved; exercises and blocks left without any are
 * dropped.
 *
 * Blocks are ordered by their first completed set. A rest still running is logged as ending
 * at `at`. */
fun WorkoutSession.finished(at: Instant): CompletedWorkout {
    var kept = blocks.mapNotNull { block ->
        val exercises = block.exercises.mapNotNull { exercise ->
            val completed = exercise.sets.filter { it.isCompleted }
            if (completed.isEmpty()) null else exercise.copy(sets = completed)
        }
        if (exercises.isEmpty()) null else block.copy(exercises = exercises)
    }
    // Every kept block has at least one completed set. sortedBy is stable, so blocks with equal
    // first times keep their order.
    kept = kept.sortedBy { block ->
        block.allSets.mapNotNull { it.completedAt }.minOrNull() ?: Instant.MAX
    }

    var logs = restLogs
    // A rest still running is logged as completed and ending at `at`.
    if (phase is WorkoutPhase.Resting) {
        (phase as WorkoutPhase.Resting).timer?.let { timer ->
            logs = logs + RestLog(
                timer.blockId,
                timer.startedAt,
                at,
                timer.plannedSeconds,
                timer.adjustedSeconds,
                skipped = false,
            )
        }
    }
    return CompletedWorkout(
        id = id,
        routineId = routineId,
        name = name,
        startedAt = startedAt,
        endedAt = at,
        blocks = kept,
        restLogs = logs,
        visits = visits,
        heartRate = heartRate,
        notes = notes,
        source = WorkoutSource.LORROTO,
        activeCalories = activeCalories,
    )
}

// MARK: - Idle reminders

/** When the user last did anything: the latest of the last update, the end of the last rest,
 * the last completed set and the end of a running timer. */
val WorkoutSession.idleSince: Instant
    get() {
        var since = updatedAt
        restLogs.lastOrNull()?.let { log ->
            log.endedAt?.let { since = maxOf(since, it) }
        }
        blocks.flatMap { it.allSets }
            .mapNotNull { it.completedAt }
            .maxOrNull()
            ?.let { since = maxOf(since, it) }
        // A running timer's endsAt can lie ahead, so idleSince may be later than the present.
        when (val p = phase) {
            is WorkoutPhase.Resting -> since = maxOf(since, p.timer.endsAt)
            is WorkoutPhase.Timing -> since = maxOf(since, p.timer.endsAt)
            WorkoutPhase.Lifting -> Unit
        }
        return since
    }

/** The instants at which a nudge is due for an idle session: `every` seconds after going
 * idle, then after each further `every`, up to `count` of them, keeping only those after
 * `after`. */
fun WorkoutSession.idleReminderDates(
    every: Double,
    count: Int = 3,
    after: Instant
): List<Instant> {
    // Written as a negation so that a NaN `every` also yields an empty list. For example, `every`
    // 300 with count 3 gives idleSince plus 300, 600 and 900 seconds.
    if (!(every > 0.0 && count > 0)) return emptyList()
    val idleSince = this.idleSince
    return (1..count)
        .map { index -> idleSince.plusSecondsDouble(index * every) }
        .filter { it > after }
}

// MARK: - Estimate

/** Seconds of work left: each remaining set at its duration (or `setSeconds` absent one) plus
 * its rest, without the rest after the last one. Never negative. */
fun WorkoutSession.estimatedRemaining(at: Instant, setSeconds: Double = 40.0): Double {
    var seconds = 0.0
    // After the loop this holds the rest of the last unfinished set in session order.
    var lastRest = 0.0
    for (block in blocks) {
        for ((e, exercise) in block.exercises.withIndex()) {
            for (set in exercise.sets) {
                if (set.isCompleted) continue
                seconds += (set.actual.duration ?: set.target.duration ?: setSeconds)
                lastRest = block.rest(e).toDouble()
                seconds += lastRest
            }
        }
    }
    // Removes the trailing rest. For example, two open 40 s sets with a 90 s rest give 40 + 90 +
    // 40 + 90 − 90 = 170.
    seconds -= lastRest

    when (val p = phase) {
        is WorkoutPhase.Resting -> seconds += max(0.0, secondsBetween(at, p.timer.endsAt))
        is WorkoutPhase.Timing -> {
            val current = currentSet
            val planned = current?.let { it.actual.duration ?: it.target.duration ?: setSeconds } ?: 0.0
            // The planned length of the current set is replaced by what is left on the countdown.
            // For example, 60 planned with 20 left adds −40.
            seconds += max(0.0, secondsBetween(at, p.timer.endsAt)) - planned
        }
        WorkoutPhase.Lifting -> Unit
    }
    // The result is clamped so an overrunning timer cannot make it negative.
    return max(0.0, seconds)
}

// MARK: - Small helpers (internal)

internal fun WorkoutSession.touched(at: Instant): WorkoutSession =
    copy(updatedAt = at, revision = revision + 1)

internal fun WorkoutSession.setAt(p: SessionCursor): SessionSet =
    blocks[p.blockIndex].exercises[p.exerciseIndex].sets[p.setIndex]

internal fun WorkoutSession.withExercise(
    b: Int, e: Int, change: (SessionExercise) -> SessionExercise
): WorkoutSession {
    // `b` and `e` must be valid indexes, or an IndexOutOfBoundsException is thrown. Only the
    // touched block and exercise lists are rebuilt.
    val next = blocks.toMutableList()
    val block = next[b]
    val exercises = block.exercises.toMutableList()
    exercises[e] = change(exercises[e])
    next[b] = block.copy(exercises = exercises)
    return copy(blocks = next)
}

internal fun WorkoutSession.withSet(
    p: SessionCursor, change: (SessionSet) -> SessionSet
): WorkoutSession = withExercise(p.blockIndex, p.exerciseIndex) { exercise ->
    val sets = exercise.sets.toMutableList()
    sets[p.setIndex] = change(sets[p.setIndex])
    exercise.copy(sets = sets)
}

private fun <T> List<T>.replacing(index: Int, change: (T) -> T): List<T> {
    val copy = toMutableList()
    copy[index] = change(copy[index])
    return copy
}

// MARK: - Engine-equivalent wrappers (pure, (next, events) pairs)

private fun WorkoutSession.stepped(
    step: (SessionEngine) -> List<WorkoutEvent>
): WorkoutStep {
    val engine = SessionEngine(this)
    val events = step(engine)
    return WorkoutStep(engine.s, events)
}

private fun WorkoutSession.edited(
    change: (SessionEngine) -> Unit
): WorkoutSession {
    val engine = SessionEngine(this)
    change(engine)
    return engine.s
}
