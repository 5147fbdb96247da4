package com.lorroto.core.ai

import com.lorroto.core.Routine
import com.lorroto.core.SetType
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.t
import com.lorroto.core.tc
import com.lorroto.core.tp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Locale

/**
 * A single edit proposed for a routine. Everything but `kind` is optional;
 * which of the other fields matter depends on the [Kind].
 */
@Serializable
data class RoutineChange(
    val kind: Kind,
    /** `swap`/`sets`/`reps`/`rest`/`superset`/`remove`: the exercise edited or removed. */
    val exerciseId: String? = null,
    /** `swap`/`add`: the exercise to put in. */
    val newExerciseId: String? = null,
    /** `superset`: the partner to pair `exerciseId` with. */
    val otherExerciseId: String? = null,
    /** `sets`/`add`: the new working-set count. */
    val sets: Int? = null,
    /** `reps`/`add`: the new range's low end (and [repsMax] its high end). */
    val repsMin: Int? = null,
    val repsMax: Int? = null,
    /** `rest`: the new rest period, seconds. */
    val restSeconds: Int? = null,
    /** Optional plain-language explanation of the change. */
    val reason: String? = null,
) {
    @Serializable
    enum class Kind(val rawValue: String) {
        /**
         * The serial name and rawValue are kept equal, so the JSON kind matches the prefix used in
         * [id].
         */
        @SerialName("swap") SWAP("swap"),
        @SerialName("sets") SETS("sets"),
        @SerialName("reps") REPS("reps"),
        @SerialName("rest") REST("rest"),
        @SerialName("superset") SUPERSET("superset"),
        @SerialName("remove") REMOVE("remove"),
        @SerialName("add") ADD("add"),
    }

    /** An identity built from the kind and the exercise ids involved. */
    val id: String
        get() = listOfNotNull(kind.rawValue, exerciseId, newExerciseId, otherExerciseId).joinToString(":")

    /**
     * A one-line, plain-language summary of the change, comparing against the
     * current values in [routine]. [name] resolves an exercise id to its
     * display name.
     */
    fun title(routine: Routine, name: (String) -> String): String {
        val exercise = routine.blocks.flatMap { it.exercises }.firstOrNull { it.exerciseId == exerciseId }
        val exerciseName = exerciseId?.let(name) ?: t("Exercise")
        return when (kind) {
            Kind.SWAP -> {
                val newName = newExerciseId?.let(name) ?: t("another exercise")
                t("Swap %1\$s for %2\$s", exerciseName, newName)
            }
            Kind.SETS -> {
                val current = if (exercise != null) TrainingAnalysis.hardSets(exercise) else 0
                // A missing set count makes target equal current, so the title shows no change; an
                // exercise not in the routine counts as 0 current sets.
                val target = sets ?: current
                tp(target, "%1\$s: %2\$d \u2192 %3\$d set", "%1\$s: %2\$d \u2192 %3\$d sets", exerciseName, current, target)
            }
            Kind.REPS -> {
                val newRange = range ?: ""
                // Current reps come from the first non-warmup set.
                val currentReps = exercise?.sets?.firstOrNull { it.type != SetType.WARMUP }?.target?.reps
                if (currentReps != null) {
                    t("%1\$s: %2\$d \u2192 %3\$s reps", exerciseName, currentReps, newRange)
                } else {
                    t("%1\$s: %2\$s reps", exerciseName, newRange)
                }
            }
            Kind.REST -> {
                val block = routine.blocks.firstOrNull { block -> block.exercises.any { it.exerciseId == exerciseId } }
                // A missing rest period is shown as zero seconds.
                val newRest = clock(restSeconds ?: 0)
                if (block != null) {
                    // The current rest is read from the first block holding the exercise, at that
                    // block's last exercise index, not at the edited exercise's position.
                    t("%1\$s: rest %2\$s \u2192 %3\$s", exerciseName, clock(block.rest(block.exercises.size - 1)), newRest)
                } else {
                    t("%1\$s: rest %2\$s", exerciseName, newRest)
                }
            }
            Kind.SUPERSET -> {
                val otherName = otherExerciseId?.let(name) ?: t("the next exercise")
                t("Superset %1\$s with %2\$s", exerciseName, otherName)
            }
            Kind.REMOVE -> t("Remove %1\$s", exerciseName)
            Kind.ADD -> {
                val newName = newExerciseId?.let(name) ?: t("an exercise")
                // Missing values fall back to 3 sets of 8–12 in the title only.
                t("Add %1\$s \u00b7 %2\$d \u00d7 %3\$s", newName, sets ?: 3, range ?: "8\u201312")
            }
        }
    }

    /** "8" when the range collapses to a single number (or only a low end
     * was given), else "8–10" — never a backwards "10–8" if the min
     * and max arrive out of order. */
    internal val range: String?
        get() {
            // Without a low end there is no range, even if a high end was given.
            val lo = repsMin ?: return null
            // A max below the min is ignored rather than swapped, so min 10 with max 8 gives "10",
            // not "8–10".
            val hi = maxOf(repsMax ?: lo, lo)
            return if (hi == lo) "$lo" else "$lo\u2013$hi"
        }

    companion object {
        /**
         * Under a minute uses the localized seconds form; from 60 up it is minutes and zero-padded
         * seconds, e.g. 90 gives "1:30". Locale.ROOT keeps the digits and separator fixed whatever
         * the device locale.
         */
        fun clock(seconds: Int): String =
            if (seconds < 60) tc("seconds", "%1\$d s", seconds)
            else String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }
}
