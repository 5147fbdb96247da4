package com.lorroto.core

import java.time.Instant

/** Integration that ties the pure progression logic into the workout flow:
 *
 * - [session] builds the start-of-workout state including per-exercise suggestions and the break
 *   ramp.
 * - [suggestion] is the per-exercise suggestion lookup.
 * - [lastPerformance] / [history] return past performances of a single exercise.
 *
 * Callers pass the workout history, the exercise library resolver, the current settings, and "now".
 */
object ProgressionEngine {

    /**
     * Cap on past sessions fed to ease-back-in by suggestion(); history() itself defaults to 50.
     */
    const val HISTORY_LIMIT = 40

    /** Sets logged for [exerciseId], one entry per past session, newest first. */
    fun history(exerciseId: String, workouts: List<CompletedWorkout>, limit: Int = 50): List<ProgressionHistoryEntry> =
        workouts
            .filter { w -> w.exercises.any { it.exerciseId == exerciseId } }
            .sortedByDescending { it.startedAt }
            .take(maxOf(0, limit))
            .map { w ->
                ProgressionHistoryEntry(
                    date = w.startedAt,
                    sets = w.exercises.filter { it.exerciseId == exerciseId }.flatMap { it.sets },
                )
            }

    /** The most recent performance for [exerciseId] across [workouts]. */
    fun lastPerformance(exerciseId: String, workouts: List<CompletedWorkout>): PreviousPerformance? =
        workouts
            .filter { w -> w.exercises.any { it.exerciseId == exerciseId } }
            .maxByOrNull { it.startedAt }
            ?.performance(exerciseId)

    /** Per-exercise suggestion: ease-back-in (after a break) first, then the regular progression engine. */
    fun suggestion(
        item: RoutineExercise,
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        settings: ProgressionSettings,
        weight: WeightEntrySettings,
        weighted: Map<Muscle, List<Instant>>? = null,
        now: Instant,
    ): ProgressionSuggestion? {
        // OFF short-circuits before the library lookup, so no suggestion of any kind is produced.
        if (settings.mode == ProgressionMode.OFF) return null
        // Exercises unknown to the library get no suggestion.
        val ex = library(item.exerciseId) ?: return null
        val range = Progression.range(item)
        val step = settings.step(ex.loadKind, weight.unit)
        val bar = item.barWeight ?: weight.defaultBarWeight
        val hist = history(item.exerciseId, workouts, HISTORY_LIMIT)
        if (settings.easeBackIn) {
            // session() passes a map computed once; standalone calls rebuild it from every workout
            // each time.
            val idx = weighted ?: EaseBackIn.weightedDays(workouts, library)
            val days = EaseBackIn.days(ex, idx)
            // A non-null ease-in result wins outright; null falls through to regular progression.
            EaseBackIn.suggest(hist, days, now, range, ex.loadKind, step, bar, hardSets(item))?.let {
                return it
            }
        }
        // Only the most recent sessions with completed working sets are passed to the engine.
        return Progression.suggest(hist.filter(::worked).take(maxOf(3, settings.stallSessions + 1)), range, ex.loadKind, step, bar, stall = settings.stallSessions)
    }

    /**
     * Build the start-of-workout [WorkoutSession]: seeds previous performances, passes the per-exercise
     * suggestions (prefilled when mode is `prefill`), and attaches the ease-in plan after a break.
     */
    fun session(
        routine: Routine,
        workouts: List<CompletedWorkout>,
        library: (String) -> Exercise?,
        settings: ProgressionSettings,
        weight: WeightEntrySettings,
        ease: Boolean = true,
        at: Instant,
    ): WorkoutSession {
        // Computed once here and shared by every exercise's suggestion() call.
        val weighted = EaseBackIn.weightedDays(workouts, library)
        val prefill = settings.mode == ProgressionMode.PREFILL
        val suggestions = HashMap<String, ProgressionSuggestion?>()
        val items = routine.blocks.flatMap { it.exercises }
        for (item in items) {
            val s = suggestion(item, workouts, library, settings, weight, weighted, at)
            val easing = s?.kind == ProgressionSuggestion.Kind.EASE_IN || s?.kind == ProgressionSuggestion.Kind.REBUILD
            val ex = library(item.exerciseId)
            // With easing off, an EASE_IN or REBUILD result is recomputed over the newest max(3,
            // stallSessions + 1) sessions with completed working sets, e.g. 5 when stallSessions is
            // 4. Unknown exercises keep the original result.
            suggestions[item.id] = if (!ease && easing && ex != null) {
                // Easing disabled: use the regular progression suggestion instead.
                Progression.suggest(
                    history(item.exerciseId, workouts, HISTORY_LIMIT).filter(::worked).take(maxOf(3, settings.stallSessions + 1)), Progression.range(item),
                    ex.loadKind, settings.step(ex.loadKind, weight.unit), item.barWeight ?: weight.defaultBarWeight, settings.stallSessions,
                )
            } else s
        }
        val previous: (String) -> PreviousPerformance? = { lastPerformance(it, workouts) }
        val suggest: (RoutineExercise) -> ProgressionSuggestion? = { suggestions[it.id] }
        val base = WorkoutSession.fromRoutine(routine, at, previous, suggest, prefill = prefill)
        // Exercises returning from a break; the longest break sets the ease-in plan.
        val returning = items
            .filter { suggestions[it.id]?.let { s -> s.kind == ProgressionSuggestion.Kind.EASE_IN && s.exerciseOnly != true } == true }
        // Exercise-only ease-ins are left out, so they never start a plan; no returning exercise
        // means no plan.
        val maxBreak = returning.mapNotNull { suggestions[it.id]?.breakDays }.maxOrNull()
        val rule = maxBreak?.let { EaseBackIn.rule(it) }
        // A break length with no rule leaves the session unchanged.
        if (ease && maxBreak != null && rule != null) {
            val muscles = buildList {
                for (item in returning) {
                    // Muscles are de-duplicated, kept in order of first appearance.
                    library(item.exerciseId)?.primaryMuscles?.forEach { if (it !in this) add(it) }
                }
            }
            val anySets = returning.any { suggestions[it.id]?.sets != null }
            val eased = base.copy(easeIn = EaseInPlan(
                maxBreak, muscles, rule.share, anySets,
                rule.rebuildSessions + 1,
                EaseBackIn.optional(routine, maxBreak, library),
                false,
            ))
            // Only prefill mode writes the plan into the sets; hint mode just attaches it.
            return if (prefill) eased.applyEaseIn() else eased
        }
        return base
    }

    /**
     * Warmup sets don't count toward the hard-set total.
     */
    private fun hardSets(item: RoutineExercise): Int = item.sets.count { it.type != SetType.WARMUP }

    /** Whether a past session has a completed working set, as the sessions Progression.suggest keeps. */
    private fun worked(entry: ProgressionHistoryEntry): Boolean = entry.sets.any { it.isCompleted && it.type != SetType.WARMUP }
}
