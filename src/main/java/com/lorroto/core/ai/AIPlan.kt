package com.lorroto.core.ai

import com.lorroto.core.Exercise
import com.lorroto.core.LoadKind
import com.lorroto.core.PlannedSet
import com.lorroto.core.ProgressionSettings
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.WeightUnit
import com.lorroto.core.t
import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class AIPlan(
    val name: String,
    val summary: String? = null,
    val days: List<Day>,
    /**
     * Progression settings proposed by the model, or null. Advisory only,
     * applied only through [ProgressionRecommendation.applying], which
     * validates every value.
     */
    val progression: ProgressionRecommendation? = null,
) {
    @Serializable
    data class Day(
        val name: String,
        val focus: String? = null,
        val estimatedMinutes: Int = 0,
        val exercises: List<PlannedExercise>,
        val timesPerWeek: Int? = null,
    )

    @Serializable
    data class PlannedExercise(
        val exerciseId: String,
        val sets: Int,
        val repsMin: Int,
        val repsMax: Int,
        val repsInReserve: Int = 2,
        val restSeconds: Int = 90,
        val warmupSets: Int = 0,
        val reason: String? = null,
    ) {
        /** The middle of the rep range, rounded up; used as the reps per working set. */
        val targetReps: Int get() = (repsMin + repsMax + 1) / 2
    }

    /**
     * A proposed [ProgressionSettings] change. Settings are only ever changed
     * through [applying].
     */
    @Serializable
    data class ProgressionRecommendation(
        val stallSessions: Int,
        val easeBackIn: Boolean,
        /** Step sizes in kg per load kind. */
        val steps: Map<String, Double>,
        val reason: String,
    ) {
        /**
         * The given settings with this proposal applied, validated against the
         * option menus (`ProgressionSettings.choices`) for [unit]. Throws
         * [AIException] for anything the engine would not accept, so a bad
         * block can never change settings.
         */
        fun applying(current: ProgressionSettings, unit: WeightUnit): ProgressionSettings {
            val kindKeys = ProgressionSettings.steppedKinds.map { it.rawValue }.toSet()
            // The menu is in the user's unit, so each choice is converted to kg before comparing
            // with the kg steps; the 1e-6 tolerance absorbs the float error of that conversion.
            val stepChoices = ProgressionSettings.choices(unit).map { unit.toKg(it) }
            // Every check must pass: an empty steps map, an unknown kind key or a NaN or infinite
            // step rejects the whole proposal.
            val valid =
                stallSessions in ProgressionSettings.stallChoices &&
                    reason.isNotBlank() &&
                    reason.length <= 300 &&
                    steps.isNotEmpty() &&
                    steps.all { (kind, kg) ->
                        kind in kindKeys &&
                            kg.isFinite() &&
                            stepChoices.any { abs(it - kg) <= 1e-6 }
                    }
            // Throwing before the copy means a rejected proposal changes no setting, not even the
            // valid ones.
            if (!valid) throw AIException(invalidMessage())
            // Map plus: kinds named in the proposal replace their current step, and kinds it
            // leaves out keep the current value.
            return current.copy(
                steps = current.steps + steps,
                easeBackIn = easeBackIn,
                stallSessions = stallSessions,
            )
        }

        companion object {
            fun invalidMessage(): String = t(
                "The AI returned invalid progression settings. Try again or choose your own settings.",
            )
        }
    }

    /**
     * Build saved Routines from the plan. [library] resolves an exercise id to
     * a library exercise (null = unknown id, that exercise is skipped).
     * [weight] gives the starting weight for a weight-tracked exercise;
     * exercises that don't use weight never get one. Reps per set follow the
     * plan's mid-range; the RIR and rep targets live in the exercise note.
     */
    fun routines(
        library: (String) -> Exercise?,
        weight: (PlannedExercise) -> Double?,
    ): List<Routine> = days.map { day ->
        val blocks = day.exercises.mapNotNull { planned ->
            val exercise = library(planned.exerciseId) ?: return@mapNotNull null
            // A null working weight flows into the warm-ups too, so neither warm-up nor working
            // sets carry a weight.
            val working = if (exercise.loadKind.usesWeight) weight(planned) else null
            RoutineBlock.create(
                exercises = listOf(
                    RoutineExercise(
                        exerciseId = planned.exerciseId,
                        sets = warmups(
                            count = planned.warmupSets,
                            working = working,
                            kind = exercise.loadKind,
                        ) + List(planned.sets.coerceAtLeast(1)) {
                            // Zero or negative set counts still yield one working set.
                            PlannedSet.normal(
                                working,
                                reps = planned.targetReps,
                            )
                        },
                        note = listOfNotNull(
                            t(
                                "%1\$s, %2\$d in reserve",
                                RepRangeNote.text(planned.repsMin, planned.repsMax),
                                planned.repsInReserve,
                            ),
                            planned.reason,
                        ).joinToString(". "),
                        restSeconds = planned.restSeconds,
                        repsMin = planned.repsMin.takeIf { exercise.loadKind.usesReps },
                        repsMax = planned.repsMax.coerceAtLeast(planned.repsMin)
                            .takeIf { exercise.loadKind.usesReps },
                    ),
                ),
                restSeconds = planned.restSeconds,
            )
        }
        // One routine per day, in plan order. A day whose exercise ids are all unknown still
        // yields a routine with no blocks.
        Routine(name = day.name, blocks = blocks)
    }

    companion object {
        // Fixed ramp shape: up to 3 warm-up sets at 50% x10, 70% x5, 85% x3
        // of the working weight; more requested sets are not added.
        internal fun warmups(count: Int, working: Double?, kind: LoadKind): List<PlannedSet> {
            val ramp = listOf(0.5 to 10, 0.7 to 5, 0.85 to 3)
            // The count is clamped to 0..3. A request for 5 gives 3 warm-ups, and a negative count
            // gives none.
            val specs = ramp.take(count.coerceIn(0, ramp.size))
            return specs.map { (fraction, reps) ->
                val weight = working?.let {
                    // A working weight of 100 gives 50, 70 and 85, each then rounded to the step
                    // for this load kind.
                    StartingWeight.round(
                        it * fraction,
                        StartingWeight.step(kind),
                    )
                }
                PlannedSet.warmup(weight, reps = reps)
            }
        }
    }
}
