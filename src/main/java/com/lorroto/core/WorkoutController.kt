package com.lorroto.core

import java.time.Instant

/** Where the session currently sits: lifting, resting or timing. */
val WorkoutSession.phaseKind: WorkoutController.PhaseKind
    get() = when (phase) {
        // Lifting is matched by equality; the other phases by type, whatever they hold.
        WorkoutPhase.Lifting -> WorkoutController.PhaseKind.LIFTING
        is WorkoutPhase.Resting -> WorkoutController.PhaseKind.RESTING
        is WorkoutPhase.Timing -> WorkoutController.PhaseKind.TIMING
    }

// Workout controller.
//
// Applies a requested workout action to a StoredData / WorkoutSession snapshot and returns
// the new snapshot. All functions here are pure: same inputs → same outputs, no I/O, no wall
// clock other than the `now` parameter.
object WorkoutController {

    // Live-screen snapshot: everything the workout screen needs in ONE struct computed from
    // one read of the store, so a render can never mix two states of the same workout.
    data class Ongoing(
        val title: String,         // exercise name (or a join of names, or a completion message)
        val text: String,          // the set line (target / measured values / progress)
        // End of the running rest or timed-hold timer; null while lifting.
        val countdownTo: Instant?,
        val startedAt: Instant,    // workout start
        val workoutName: String = "",
        val phase: PhaseKind = PhaseKind.LIFTING,
        val timerStartedAt: Instant? = null,   // the active rest/timed-hold object a delayed action must match
        val timerLength: Double? = null,       // ring length of the running timer
        val primary: PrimaryIntent? = null,    // stale-tap guard: the one set the primary action may hit
        val primaryStartsTimer: Boolean = false, // labels the primary control completes vs starts timer
        val doneSets: Int = 0, val totalSets: Int = 0,
        val canSwitch: Boolean = false,        // a suggested block exists
        val continueTo: String? = null,        // suggested block id while lifting with no current set
        val currentBlockId: String? = null,
        val suggestionStarted: Boolean = false,
        val finished: Boolean = false,
    )

    enum class PhaseKind { LIFTING, RESTING, TIMING }

    // The set and phase a primary tap was aimed at.
    data class PrimaryIntent(val setId: String, val phase: PhaseKind)

    // Stale primary action (or concurrent second tap): the observed set is no longer
    // current. Return the snapshot unchanged — never complete a DIFFERENT set.
    private fun none(session: WorkoutSession): WorkoutStep =
        WorkoutStep(session, emptyList())

    // The remaining plumbing actions get the same state proofs as primaryAction:
    // a stale notification button must never skip/adjust/switch the CURRENT state.
    // No-op on mismatch.
    fun skipRest(session: WorkoutSession, restStartedAt: Instant, now: Instant): WorkoutStep {
        val resting = session.phase as? com.lorroto.core.WorkoutPhase.Resting
            ?: return none(session)
        /**
         * The timer's start instant identifies one particular rest. A button from an earlier rest
         * carries an older start and is dropped here.
         */
        if (resting.timer.startedAt != restStartedAt) return none(session)
        return session.endRest(now, true)
    }

    fun adjustTimer(
        session: WorkoutSession,
        seconds: Double,
        timerStartedAt: Instant,
        now: Instant,
    ): WorkoutStep {
        // timerStart is null while lifting, so while lifting this never matches a non-null
        // timerStartedAt and always returns unchanged.
        if (timerStart(session) != timerStartedAt) return none(session)
        return session.adjustTimer(seconds, now)
    }

    fun switchTo(
        session: WorkoutSession,
        blockId: String,
        fromBlockId: String?,
        now: Instant,
    ): WorkoutStep {
        val target = session.blocks.firstOrNull { it.id == blockId } ?: return none(session)
        // Stale guard: the observed front block must still be front and still switchable.
        if (session.currentBlockId != fromBlockId || target.isCompleted || blockId == session.currentBlockId)
            // Several cases are refused: the front block changed since the tap, the target is
            // already finished, or the target is already the front block.
            return none(session)
        return session.switchTo(blockId, now)
    }

    fun requestSwitch(session: WorkoutSession, fromBlockId: String?, now: Instant): WorkoutStep {
        // Stale guard: a notification order for a block that's no longer front must not reorder.
        if (session.currentBlockId != fromBlockId) return none(session)
        return session.requestSwitch(now)
    }

    // Name given to a free session.
    const val DEFAULT_NAME = "Workout"

    // Start a workout from a named template.
    fun start(
        data: StoredData,
        routine: Routine,
        library: (String) -> Exercise?,
        now: Instant,
    ): WorkoutSession {
        val session = ProgressionEngine.session(
            routine = routine,
            workouts = data.workouts,
            library = library,
            settings = data.settings.progression,
            weight = data.settings.weight,
            at = now,
        )
        // Notes are filled in after the engine builds the session, so any note the engine already
        // set wins.
        return fillNotes(session, data.exerciseNotes)
            .copy(askUpNextAfterRest = data.settings.askUpNextAfterRest)
    }

    // Start an empty/free session.
    // Nothing auto-filled — user picks each exercise on the plates.
    fun startEmpty(data: StoredData, now: Instant): WorkoutSession {
        return WorkoutSession.empty(at = now, name = DEFAULT_NAME)
            .copy(askUpNextAfterRest = data.settings.askUpNextAfterRest)
    }

    // Fill in null exercise notes from persistent storage.
    // Persistent notes only fill in where the blueprint/session didn't already set one.
    fun fillNotes(session: WorkoutSession, notes: Map<String, String>): WorkoutSession {
        fun applied(e: SessionExercise): SessionExercise {
            if (e.note != null) return e
            val saved = notes[e.exerciseId] ?: return e
            // A saved empty note is treated as no note. A session exercise whose note is already
            // non-null, even an empty one, keeps it.
            return e.copy(note = saved.ifEmpty { null })
        }
        val newBlocks = session.blocks.map { block ->
            block.copy(exercises = block.exercises.map { applied(it) })
        }
        return session.copy(blocks = newBlocks)
    }

    // Rebuilds the active routine session from its routine (keeping its id, start time and
    // ask-up-next setting, with the easing flag off). Rejected (returns null) once any set was
    // completed or when the routine no longer exists.
    fun undoEaseIn(
        data: StoredData,
        library: (String) -> Exercise?,
        now: Instant,
    ): WorkoutSession? {
        val session = data.active ?: return null
        // Any logged set blocks the rebuild, since rebuilding from the routine would discard it.
        if (session.blocks.any { block -> block.allSets.any { it.isCompleted } }) return null
        val routine = data.routines.firstOrNull { it.id == session.routineId } ?: return null
        val rebuilt = ProgressionEngine.session(
            routine,
            data.workouts,
            library,
            data.settings.progression,
            data.settings.weight,
            false,
            session.startedAt,
        )
        // Keeping the id and raising revision by one makes the rebuilt session read as a newer
        // state of the same session.
        return fillNotes(rebuilt, data.exerciseNotes)
            .copy(
                id = session.id,
                askUpNextAfterRest = session.askUpNextAfterRest,
                revision = session.revision + 1,
                updatedAt = now,
            )
    }

    // Start of the running rest or timed-hold timer; null while lifting.
    fun timerStart(session: WorkoutSession): Instant? = when (val phase = session.phase) {
        is com.lorroto.core.WorkoutPhase.Resting -> phase.timer.startedAt
        is com.lorroto.core.WorkoutPhase.Timing -> phase.timer.startedAt
        com.lorroto.core.WorkoutPhase.Lifting -> null
    }

    // The one current-set intent a primary tap may still mean. The caller snapshots it
    // from the UI state and passes it BACK, so the action's re-read can tell the
    // tapped set apart from whatever became current in the meantime.
    fun primaryIntent(session: WorkoutSession): PrimaryIntent? =
        session.currentSet?.let { PrimaryIntent(it.id, session.phaseKind) }

    // The screen's primary action, intent-checked against the fresh read.
    // Timed hold running → finish it; lifting a timed exercise → start the hold timer;
    // otherwise → complete the set.
    // Guards: the observed set must still be current, unfinished, and in the same
    // phase — and a timed hold's STOP must match the exact observed timer.
    fun primaryAction(
        session: WorkoutSession,
        intent: PrimaryIntent,
        library: (String) -> Exercise?,
        now: Instant,
    ): WorkoutStep {
        val exercise = session.currentExercise ?: return none(session)
        val set = session.currentSet ?: return none(session)
        // All three checks are needed. A tap made while lifting must not act after a rest or hold
        // has begun for the same set, and a repeated tap on a set that is already done must not
        // complete whatever set follows it.
        if (set.id != intent.setId || set.isCompleted || session.phaseKind != intent.phase)
            return none(session)
        val timing = session.phase as? com.lorroto.core.WorkoutPhase.Timing
        if (timing != null) {
            // Finish the hold only when the running timer belongs to the tapped set. A hold that
            // belongs to another set is left alone, and a tap during a hold never falls through to
            // completeSet.
            return if (timing.timer.setId == set.id) session.finishTimedSet(now) else none(session)
        }
        val isTimedHold = library(exercise.exerciseId)?.loadKind == LoadKind.TIMED
        val lifting = session.phase == com.lorroto.core.WorkoutPhase.Lifting
        // Only a lifting phase starts the hold timer. During a rest, even a timed exercise goes
        // straight to completeSet.
        return if (isTimedHold && lifting) session.startTimedSet(now) else session.completeSet(set.id, now)
    }

    // Complete/uncomplete a set; no-op when the set is gone or its state changed since the tap.
    fun toggleSet(session: WorkoutSession, setId: String, wasCompleted: Boolean, now: Instant): WorkoutStep {
        // Any set in any block can be toggled, not just the current one.
        val intent = session.blocks.asSequence().flatMap { it.allSets }.firstOrNull { it.id == setId }
            ?: return none(session)
        // A second tap made from the same stale view sees the flipped state and does nothing,
        // instead of undoing the first tap.
        if (intent.isCompleted != wasCompleted) return none(session)
        return session.toggleSet(setId, now)
    }

    // Edit a set's values; optionally apply the edit to the remaining sets.
    fun update(
        session: WorkoutSession,
        setId: String,
        weight: Double? = null,
        reps: Int? = null,
        duration: Double? = null,
        type: SetType? = null,
        applyToRemaining: Boolean,
        now: Instant,
    ): WorkoutSession {
        // The set's values as they were before this edit.
        val enteredActual = session.blocks.asSequence().flatMap { it.allSets }
            .firstOrNull { it.id == setId }?.actual
        // enteredActual is read before this call because updateSet changes the set's actual
        // values. The pre-edit values are what applyToRemaining receives. A null argument is
        // passed as null rather than wrapped in Some.
        val edited = session.updateSet(
            setId,
            weight = weight?.let { Some(it) },
            reps = reps?.let { Some(it) },
            duration = duration?.let { Some(it) },
            type = type,
            at = now,
        )
        // For an unknown setId, enteredActual is null, so the edit result is returned without
        // propagation.
        return if (applyToRemaining && enteredActual != null) {
            edited.applyToRemaining(setId, enteredActual, now)
        } else {
            edited
        }
    }

    // Add exercises to the session. Each gets as many blank sets as its last performance had
    // working sets, or the default set count, whichever is larger (at least one); the last
    // performance is handed to the engine as template.
    fun addExercises(
        data: StoredData,
        session: WorkoutSession,
        ids: List<String>,
        now: Instant,
    ): WorkoutSession {
        var updated = session
        for (id in ids) {
            val last = ProgressionEngine.lastPerformance(id, data.workouts)
            // A last performance with 1 warmup and 4 working sets and a default of 3 gives 4 sets.
            // No history and a default of 0 gives 1.
            val count = maxOf(1, maxOf(last?.sets?.count { it.type != SetType.WARMUP } ?: 0, data.settings.defaultSetCount))
            val slots = List(count) { _ ->
                PlannedSet(type = SetType.NORMAL, target = SetTarget())
            }
            val edit = updated.addExercise(
                id,
                slots,
                data.settings.defaultRestSeconds,
                last,
                now,
            )
            updated = edit.session
            // addExercise reports the new block's id in value. The note and the switch below both
            // target that block.
            val blockId = edit.value
            // Apply persistent note for this exercise
            val note = data.exerciseNotes[id]?.takeIf { it.isNotEmpty() }
            if (note != null) {
                // The persistent note goes only onto the first exercise of the new block.
                val modifiedBlocks = updated.blocks.map { block ->
                    if (block.id != blockId) return@map block
                    block.copy(exercises = block.exercises.mapIndexed { index, exercise ->
                        if (index != 0) exercise else exercise.copy(note = note)
                    })
                }
                updated = updated.copy(blocks = modifiedBlocks)
            }
            // Jump to the new block unless an unfinished block is current.
            if (updated.currentBlock?.isCompleted != false) {
                // A null current block counts as finished, so the first exercise added to an empty
                // session becomes current.
                updated = updated.switchTo(blockId, now).session
            }
        }
        return updated
    }

    // Replace an exercise in the session (substitution).
    fun replaceExercise(
        data: StoredData,
        session: WorkoutSession,
        sessionExerciseId: String,
        with: String,
        now: Instant,
    ): WorkoutSession {
        val last = ProgressionEngine.lastPerformance(with, data.workouts)
        return session.replaceExercise(sessionExerciseId, with, last, now)
    }

    // Set a per-exercise note.
    // Persists for all future sessions where this exercise appears.
    // Empty string clears it.
    fun setNote(
        data: StoredData,
        text: String,
        exerciseId: String,
    ): StoredData {
        // Empty text removes the stored note. Unlike fillNotes, this overwrites the note on every
        // live exercise with this id, and sets it to null when the text is empty.
        val notes = if (text.isEmpty()) data.exerciseNotes - exerciseId else data.exerciseNotes + (exerciseId to text)
        // Apply to live session if active and same exercise
        val session = data.active?.let { active ->
            val updatedBlocks = active.blocks.map { block ->
                block.copy(exercises = block.exercises.map { ex ->
                    if (ex.exerciseId != exerciseId) ex else ex.copy(note = text.ifEmpty { null })
                })
            }
            active.copy(blocks = updatedBlocks)
        }
        return data.copy(exerciseNotes = notes, active = session)
    }

    // Superset partner choices (the screen supplies exercise names).
    data class SupersetChoice(val id: String, val exercises: List<String>, val detail: String)

    fun supersetChoices(session: WorkoutSession, blockId: String): List<SupersetChoice> {
        /**
         * The block itself and finished blocks are never offered as partners.
         */
        return session.blocks.filter { it.id != blockId && !it.isCompleted }.map { block ->
            var detail = tp(block.totalCount, "%1\$d/%2\$d set", "%1\$d/%2\$d sets",
                block.completedCount, block.totalCount)
            if (block.isSuperset) detail = t("%1\$s · superset", detail)
            SupersetChoice(
                id = block.id,
                exercises = block.exercises.map { it.exerciseId },
                detail = detail,
            )
        }
    }

    // Volume: effective load × reps over all completed sets.
    fun volume(session: WorkoutSession, library: (String) -> Exercise?): Double {
        return session.blocks.flatMap { it.exercises }.sumOf { exercise ->
            val ex = library(exercise.exerciseId) ?: return@sumOf 0.0
            exercise.sets.filter { it.isCompleted }.sumOf { set ->
                val w = LoadDisplay.effectiveLoad(set.actual.weight ?: 0.0, ex.loadKind, ex.isUnilateral)
                // A missing weight or missing reps counts as 0, and an exercise the library does
                // not know adds 0. Example: completed sets at effective load 50 × 10 and 50 × 8
                // give 500 + 400 = 900.
                w * (set.actual.reps ?: 0)
            }
        }
    }

    // Working sets completed.
    fun workingSetsDone(session: WorkoutSession): Int =
        session.blocks.sumOf { block ->
            block.allSets.count { it.isCompleted && it.type != SetType.WARMUP }
        }

    // Whether anything is logged at all.
    fun anySetDone(session: WorkoutSession): Boolean = session.blocks.any { block -> block.allSets.any { it.isCompleted } }

    // Pending routine changes for the active session; null when there are none.
    fun routineChanges(data: StoredData): RoutineChanges? {
        val session = data.active ?: return null
        val routine = data.routines.firstOrNull { it.id == session.routineId } ?: return null
        val pending = routine.changes(session)
        // An empty change set is reported as null, so callers need only a null check.
        return if (pending.isEmpty) null else pending
    }

    // Latest logged body weight (kg), used for the calorie estimate.
    fun bodyWeightKg(data: StoredData): Double? =
        data.measurements
            .filter { it.site == MeasurementSite.WEIGHT }
            .maxByOrNull { it.date }
            ?.value

    /**
     * workout is null when the session had no blocks.
     */
    data class Finished(val data: StoredData, val workout: CompletedWorkout?)

    // Complete a workout and apply the user's routine-change decision: persist to history,
    // and optionally update the routine template.
    //
    //  - saveValues: also save changed values into the routine (when there are such changes).
    //  - accepted: which individual changes the user chose to save (from RoutineChanges.items).
    fun finish(
        data: StoredData,
        saveValues: Boolean,
        accepted: Set<String>,
        now: Instant,
    ): Finished? {
        val session = data.active ?: return null

        // Compute and apply routine changes.
        val pendingChanges = routineChanges(data)
        /**
         * The values flag is applied only when the caller also passes saveValues.
         */
        val doUpdate = pendingChanges?.values == true && saveValues
        val allChangeIds = pendingChanges?.items?.map { it.id }?.toSet() ?: emptySet()
        /**
         * Ids the user accepted that are not among the current pending changes are ignored.
         */
        val selectedIds = accepted.intersect(allChangeIds)

        /**
         * Routine changes were computed above from the still-active session, before it is
         * converted here.
         */
        var workout = session.finished(now)
        // No recorded calories or heart rate: store an estimate instead.
        if (workout.blocks.isNotEmpty() && workout.activeCalories == null && workout.heartRate.isEmpty()) {
            workout = workout.copy(
                activeCalories = CalorieEstimate.activeCalories(workout.duration, bodyWeightKg(data)),
                activeCaloriesEstimated = true,
            )
        }
        /**
         * An empty workout is not saved to history. The active session is still cleared, and the
         * routine may still be updated.
         */
        val completedWorkout = workout.takeIf { it.blocks.isNotEmpty() }
        val newRoutines = if (doUpdate || selectedIds.isNotEmpty()) {
            data.routines.map { routine ->
                if (routine.id != session.routineId) return@map routine
                routine
                    .updated(session, values = doUpdate, selectedIds, now)
                    .stampingAdded(routine, now)
            }
        } else {
            data.routines
        }

        val newWorkouts = if (completedWorkout != null) {
            // Any earlier entry with the same id is replaced, so the workout appears only once and
            // sits last.
            data.workouts.filter { it.id != completedWorkout.id } + completedWorkout
        } else {
            data.workouts
        }

        /**
         * active is always cleared here, whether or not a workout was saved.
         */
        return Finished(
            data = data.copy(active = null, routines = newRoutines, workouts = newWorkouts),
            workout = completedWorkout,
        )
    }

    // The "rest is over" reminder for the running rest timer (or null when not resting
    // or the toggle is off). `name` turns exercise ids into display names.
    fun restReminder(
        session: WorkoutSession?,
        settings: AppSettings,
        library: (String) -> Exercise?,
        name: (String) -> String,
    ): Reminder? {
        val s = session ?: return null
        // No reminder outside a rest, whatever the setting.
        val timer = (s.phase as? com.lorroto.core.WorkoutPhase.Resting)?.timer ?: return null
        if (!settings.restNotifications) return null
        val next = s.suggestedBlock?.exercises?.firstOrNull()
        val ex = s.currentExercise
        val cur = s.currentSet
        // After a finished block with a suggested next block, the reminder asks about that block
        // instead of describing a set.
        val body = if (timer.afterBlockCompleted && next != null) {
            t("Up next: %1\$s — continue or pick another?", name(next.exerciseId))
        } else if (ex != null && cur != null) {
            val label = name(ex.exerciseId)
            val values = WorkoutFormat.setValues(cur.actual, library(ex.exerciseId), ex.barWeight, settings.weight)
            "$label · ${WorkoutFormat.setTitle(cur, ex)} · $values"
        } else {
            t("Time for the next set")
        }
        return Reminder(at = timer.endsAt, title = t("Rest over"), body = body)
    }

    // Idle reminders: one per scheduled date while nothing gets logged.
    fun idleReminders(
        session: WorkoutSession?, settings: AppSettings, now: Instant,
        library: (String) -> Exercise?, name: (String) -> String,
    ): List<Reminder> {
        val minutes = settings.idleReminderMinutes
        // A value of zero or less disables idle reminders.
        if (session == null || minutes <= 0) return emptyList()
        val idleSince = session.idleSince
        val title = t("Still training? 💪")
        // The next-step text is built once and shared by every reminder in the list.
        val next = idleNextStep(session, settings, library, name)
        // Minutes are counted from idleSince to each date and rounded. For example, 450 s gives
        // 7.5, which rounds to 8.
        return session.idleReminderDates(minutes * 60.0, after = now).map { at ->
            val mins = Math.round(secondsBetween(idleSince, at) / 60.0).toInt()
            Reminder(
                at = at,
                title = title,
                body = t("Nothing logged for %1\$d min. %2\$s", mins, next),
            )
        }
    }

    private fun idleNextStep(s: WorkoutSession, settings: AppSettings, library: (String) -> Exercise?, name: (String) -> String): String {
        // A completed session is checked first, so the finish hint wins over any leftover set or
        // suggestion.
        if (s.isComplete) return t("All exercises done: finish and save your workout.")
        val ex = s.currentExercise
        val set = s.currentSet
        if (ex != null && set != null) {
            return t("Next: %1\$s · %2\$s", name(ex.exerciseId), WorkoutFormat.setTitle(set, ex))
        }
        val block = s.suggestedBlock
        val nextEx = block?.exercises?.firstOrNull()
        if (nextEx != null) return t("Up next: %1\$s", name(nextEx.exerciseId))
        return t("Tap to continue.")
    }

    // The live-screen snapshot, read from one (optionally just-ticked) copy of the session.
    // A running rest or timed hold sets the countdown to its end.
    fun ongoing(session: WorkoutSession, settings: AppSettings, library: (String) -> Exercise?, name: (String) -> String, now: Instant? = null): Ongoing {
        // Tick at most once, then read everything from s. A null now uses the stored session
        // untouched.
        val s = now?.let { session.tick(it).session } ?: session
        val ex = s.currentExercise
        val cur = s.currentSet
        val allSets = s.blocks.flatMap { it.allSets }
        val block = s.suggestedBlock
        val title = if (ex != null && cur != null) {
            name(ex.exerciseId)
        } else {
            // A suggested block's exercises are joined with " + ". "All exercises done" needs at
            // least one block, so an empty session asks to choose.
            block?.exercises?.joinToString(" + ") { name(it.exerciseId) } ?: if (s.isComplete && s.blocks.isNotEmpty()) t("All exercises done") else t("Choose next exercise")
        }
        // These counts describe the suggested block when there is one, otherwise the whole
        // session. They are shown only when no set is current.
        val total = block?.totalCount ?: allSets.size
        val done = block?.completedCount ?: allSets.count { it.isCompleted }
        val text = if (ex != null && cur != null) {
            WorkoutFormat.setTitle(cur, ex) + " · " +
                WorkoutFormat.setValues(cur.actual, library(ex.exerciseId), ex.barWeight, settings.weight)
        } else {
            tp(total, "%1\$d/%2\$d set", "%1\$d/%2\$d sets", done, total)
        }
        // countdownTo starts null and is filled below from the phase's timer end, so lifting keeps
        // it null.
        return Ongoing(
            title = title,
            text = text,
            countdownTo = null,
            startedAt = s.startedAt,
            workoutName = s.name,
            phase = s.phaseKind,
            timerStartedAt = timerStart(s),
            timerLength = s.timerRingLength,
            primary = primaryIntent(s),
            primaryStartsTimer = s.phase == WorkoutPhase.Lifting && ex != null && library(ex.exerciseId)?.loadKind == LoadKind.TIMED,
            doneSets = allSets.count { it.isCompleted },
            totalSets = allSets.size,
            canSwitch = s.suggestedBlock != null,
            continueTo = if (s.phase == WorkoutPhase.Lifting && cur == null) s.suggestedBlock?.id else null,
            currentBlockId = s.currentBlockId,
            suggestionStarted = block != null && s.status(block.id) != com.lorroto.core.BlockStatus.NotStarted,
            finished = s.isComplete && s.blocks.isNotEmpty(),
        ).let { snap ->
            when (val phase = s.phase) {
                is com.lorroto.core.WorkoutPhase.Resting -> snap.copy(countdownTo = phase.timer.endsAt)
                is com.lorroto.core.WorkoutPhase.Timing -> snap.copy(countdownTo = phase.timer.endsAt)
                com.lorroto.core.WorkoutPhase.Lifting -> snap
            }
        }
    }

    // A scheduled local reminder: when it should fire + what it says.
    data class Reminder(val at: Instant, val title: String, val body: String)
}
