/*
 * Holds one serializable training recommendation (its kind, the targets, and what was done last
 * time) and turns it into display text. The short title, the badge and the full reason each switch
 * on the kind. The badge and the reason take a caller-supplied formatter for weights, so weight
 * formatting is decided outside this type. The reason wraps the per-kind sentence from baseReason
 * with a stall prefix for the increase kinds. Most fields are nullable and fall back to zero,
 * empty text or fixed words inside the text builders, so any combination of fields can still be
 * rendered.
 */
package com.lorroto.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * One progression recommendation: what to target and why. [shortTitle] and
 * [badge] are the compact views of it, [reason] the full explanation.
 */
@Serializable
data class ProgressionSuggestion(
    val kind: Kind,
    val weight: Double? = null,
    val reps: Int? = null,
    val duration: Double? = null,
    val lastWeight: Double? = null,
    /** The reps of each set last time. */
    @Required
    val lastReps: List<Int> = emptyList(),
    val lastDuration: Double? = null,
    /** The floor of the target rep range. */
    val repsMin: Int? = null,
    /** The ceiling of the target rep range; reaching it moves the weight up. */
    val repsMax: Int? = null,
    /** How many sets are recommended. */
    val sets: Int? = null,
    /** Elapsed days since the last performed workout, for the ease-in language. */
    val breakDays: Int? = null,
    /** The weight before the break: the level an ease climbs back toward. */
    val fullWeight: Double? = null,
    /** Sessions left to build back. */
    val sessionsLeft: Int? = null,
    /** The break is specific to this exercise rather than to the muscles. */
    val exerciseOnly: Boolean? = null,
    /** Consecutive workouts without progress. */
    val stalled: Int? = null,
) {
    /** What kind of step the app recommends, and therefore how to present it. */
    @Serializable
    enum class Kind(val rawValue: String) {
        HEAVIER("heavier"),
        MORE_REPS("moreReps"),
        SAME_WEIGHT("sameWeight"),
        LIGHTER("lighter"),
        LONGER("longer"),
        /** Restarting after a break. */
        EASE_IN("easeIn"),
        /** Building back toward the level before a break over further sessions. */
        REBUILD("rebuild"),
    }

    /**
     * These are the three kinds that raise a target. reason adds the stall prefix only for them,
     * so a stalled count on any other kind is ignored.
     */
    val isIncrease: Boolean
        get() = kind == Kind.HEAVIER || kind == Kind.MORE_REPS || kind == Kind.LONGER

    /**
     * Groups both break-recovery kinds, the first session back and the later build-back sessions.
     */
    val isEaseIn: Boolean get() = kind == Kind.EASE_IN || kind == Kind.REBUILD

    /** How many reps the step adds over the weakest set last time, at least one. */
    val addedReps: Int get() = maxOf(1, (reps ?: 0) - (lastReps.minOrNull() ?: 0))

    /** A short upper-case label. */
    val shortTitle: String
        get() = when (kind) {
            Kind.HEAVIER -> t("GO UP")
            // addedReps is both the count argument and the %1 value. With reps 9 and lastReps [8,
            // 7, 8] it is 9 − 7 = 2. A null reps value, or a target not above the weakest set, is
            // raised to 1.
            Kind.MORE_REPS -> tp(addedReps, "+%1\$d REP", "+%1\$d REPS", addedReps)
            Kind.SAME_WEIGHT -> t("AIM FOR")
            Kind.LIGHTER -> t("LIGHTER")
            Kind.LONGER -> t("LONGER")
            Kind.EASE_IN -> t("EASE IN")
            Kind.REBUILD -> t("BUILD BACK")
        }

    /** A compact numeric badge, e.g. "↑ 50 kg" or "+1 rep". */
    fun badge(format: (Double) -> String): String = when (kind) {
        // A null weight leaves only the arrow and a trailing space.
        Kind.HEAVIER -> "↑ ${weight?.let(format) ?: ""}"
        Kind.MORE_REPS -> tp(addedReps, "+%1\$d rep", "+%1\$d reps", addedReps)
        // A null reps value shows as 0.
        Kind.SAME_WEIGHT -> tp(reps ?: 0, "Aim %1\$d rep", "Aim %1\$d reps", reps ?: 0)
        Kind.LIGHTER -> "↓ ${weight?.let(format) ?: ""}"
        // Shows the gain in whole seconds, truncated by toInt. For example, 45.0 against 30.0
        // gives +15, while 30.9 against 30.0 gives +0.
        Kind.LONGER -> t("+%1\$d s", ((duration ?: 0.0) - (lastDuration ?: 0.0)).toInt())
        // Shows the formatted weight, or the rep count when no weight is set.
        Kind.EASE_IN -> t(
            "Ease in · %1\$s",
            weight?.let(format) ?: repsText(reps ?: 0),
        )
        // A null weight leaves the text after the separator empty.
        Kind.REBUILD -> t("Build back · %1\$s", weight?.let(format) ?: "")
    }

    /** The full explanation: what to try to hit, and what was hit last time. */
    fun reason(format: (Double) -> String): String {
        val base = baseReason(format)
        // With no stall count, or a kind that is not an increase, the per-kind sentence is
        // returned unchanged.
        if (stalled == null || !isIncrease) return base
        // stalled goes in as the first argument and again as %1, and the base sentence goes in as
        // %2. With stalled = 3, the text reads "No progress in your last 3 workouts." followed by
        // the base sentence.
        return tp(
            stalled,
            "No progress in your last workout. %2\$s",
            "No progress in your last %1\$d workouts. %2\$s",
            stalled,
            base,
        )
    }

    /**
     * Computes the shared pieces once (last reps, last weight and range text), then builds one
     * sentence per kind. Each branch has a variant for when no last weight is known.
     */
    private fun baseReason(format: (Double) -> String): String {
        // An empty lastReps gives an empty string, so "Last time" runs straight into the next
        // words.
        val lastLine = lastReps.joinToString(t(", "))
        val lastW = lastWeight?.let(format)
        // A range of 8..12 passed through create gives "8–12", and 10..10 gives "10". A missing
        // floor gives empty text, even when a ceiling is set.
        val range: String = when {
            repsMin == null -> ""
            repsMax == null -> "$repsMin"
            repsMax == repsMin -> "$repsMin"
            else -> "$repsMin–$repsMax"
        }
        return when (kind) {
            Kind.HEAVIER -> {
                // A missing target weight reads as the translated word "more".
                val w = weight?.let(format) ?: t("more")
                val r = reps ?: 0
                if (lastW != null) {
                    tp(
                        r,
                        "Last time %1\$s at %2\$s: the top of %3\$s on every set. " +
                            "Go up to %4\$s and start at %5\$d rep.",
                        "Last time %1\$s at %2\$s: the top of %3\$s on every set. " +
                            "Go up to %4\$s and start at %5\$d reps.",
                        lastLine, lastW, range, w, r,
                    )
                } else {
                    tp(
                        r,
                        "Last time %1\$s: the top of %2\$s on every set. " +
                            "Go up to %3\$s and start at %4\$d rep.",
                        "Last time %1\$s: the top of %2\$s on every set. " +
                            "Go up to %3\$s and start at %4\$d reps.",
                        lastLine, range, w, r,
                    )
                }
            }
            Kind.MORE_REPS -> {
                val r = reps ?: 0
                // The ceiling is where the weight goes up. If repsMax is unset, the sentence says
                // 0.
                val ceiling = repsMax ?: 0
                if (lastW != null) {
                    t(
                        "Last time %1\$s at %2\$s. Aim for %3\$d on each set; " +
                            "at %4\$d the weight goes up.",
                        lastLine, lastW, r, ceiling,
                    )
                } else {
                    t(
                        "Last time %1\$s. Aim for %2\$d on each set; " +
                            "at %3\$d the weight goes up.",
                        lastLine, r, ceiling,
                    )
                }
            }
            // Here the range names what the last sets fell short of, hence "under".
            Kind.SAME_WEIGHT -> {
                val r = reps ?: 0
                if (lastW != null) {
                    tp(
                        r,
                        "Last time %1\$s at %2\$s, under %3\$s. Same weight; aim for %4\$d rep.",
                        "Last time %1\$s at %2\$s, under %3\$s. Same weight; aim for %4\$d reps.",
                        lastLine, lastW, range, r,
                    )
                } else {
                    tp(
                        r,
                        "Last time %1\$s, under %2\$s. Same weight; aim for %3\$d rep.",
                        "Last time %1\$s, under %2\$s. Same weight; aim for %3\$d reps.",
                        lastLine, range, r,
                    )
                }
            }
            Kind.LIGHTER -> {
                // The count in this sentence is the range floor, not the target reps, and the
                // "twice" is fixed wording. A missing weight reads as "less".
                val floor = repsMin ?: 0
                val w = weight?.let(format) ?: t("less")
                if (lastW != null) {
                    tp(
                        floor,
                        "Under %1\$d rep twice at %2\$s. Drop to %3\$s and build back up.",
                        "Under %1\$d reps twice at %2\$s. Drop to %3\$s and build back up.",
                        floor, lastW, w,
                    )
                } else {
                    tp(
                        floor,
                        "Under %1\$d rep twice. Drop to %2\$s and build back up.",
                        "Under %1\$d reps twice. Drop to %2\$s and build back up.",
                        floor, w,
                    )
                }
            }
            // Both durations are truncated to whole seconds before they are shown.
            Kind.LONGER ->
                t(
                    "You held %1\$d s on every set last time. Try %2\$d s.",
                    (lastDuration ?: 0.0).toInt(),
                    (duration ?: 0.0).toInt(),
                )
            Kind.EASE_IN -> {
                // A null breakDays is described as 0 days.
                val ago = EaseBackIn.describe(breakDays ?: 0)
                // Only an explicit true picks the exercise wording; null and false both pick the
                // muscle wording.
                val since = if (exerciseOnly == true) {
                    t("%1\$s since you last did this exercise.", ago)
                } else {
                    t("%1\$s since you last trained these muscles with weights.", ago)
                }
                val w = weight
                val full = fullWeight
                // The percentage appears only when both weights exist and the earlier weight is
                // positive, which rules out dividing by zero. For example, 40 against 50 gives 40
                // / 50 × 100 = 80.0, shown as 80%.
                val start = if (w != null && full != null && full > 0) {
                    val pct = swiftRounded(w / full * 100.0).toInt()
                    t(
                        "Start at %1\$s (%2\$d%% of %3\$s)",
                        format(w), pct, format(full),
                    )
                } else if (w != null) {
                    t("Start at %1\$s", format(w))
                } else {
                    t("Start easy")
                }
                // Without a set count, the dose is just the reps text.
                val dose = if (sets != null) {
                    tp(
                        sets,
                        "%1\$s, %2\$d set",
                        "%1\$s, %2\$d sets",
                        repsText(reps ?: 0), sets,
                    )
                } else {
                    repsText(reps ?: 0)
                }
                val sp = sessionsLeft
                // The whole if-expression is the right operand of the string concatenation. A
                // positive sessionsLeft adds the build-back clause, while null or 0 ends after the
                // dose.
                since + " " + if (sp != null && sp > 0) {
                    t(
                        "%1\$s for %2\$s and build back over about %3\$s.",
                        start,
                        dose,
                        tp(sp, "%1\$d session", "%1\$d sessions", sp),
                    )
                } else {
                    t("%1\$s for %2\$s.", start, dose)
                }
            }
            Kind.REBUILD -> {
                // With no sessionsLeft, the sentence speaks of about 1 more session. Missing
                // weights appear as empty text rather than as a word.
                val count = sessionsLeft ?: 1
                val ago = EaseBackIn.describe(breakDays ?: 0)
                val w = weight?.let(format) ?: ""
                val lw = lastWeight?.let(format) ?: ""
                val full = fullWeight?.let(format) ?: ""
                tp(
                    count,
                    "Building back after your %1\$s break: %2\$s today, up from %3\$s; " +
                        "your level before was %4\$s, about %5\$d more session.",
                    "Building back after your %1\$s break: %2\$s today, up from %3\$s; " +
                        "your level before was %4\$s, about %5\$d more sessions.",
                    ago, w, lw, full, count,
                )
            }
        }
    }

    /**
     * create turns an IntRange into repsMin and repsMax; for example, 8..12 becomes 8 and 12.
     * Break fields, set count and stall count keep their null defaults, so the result has no
     * ease-in or stall details.
     */
    companion object {
        /** Builds a suggestion, taking the rep range as an [IntRange]. */
        fun create(
            kind: Kind,
            weight: Double? = null,
            reps: Int? = null,
            duration: Double? = null,
            lastWeight: Double? = null,
            lastReps: List<Int> = emptyList(),
            lastDuration: Double? = null,
            range: IntRange? = null,
        ) = ProgressionSuggestion(
            kind = kind,
            weight = weight,
            reps = reps,
            duration = duration,
            lastWeight = lastWeight,
            lastReps = lastReps,
            lastDuration = lastDuration,
            repsMin = range?.first,
            repsMax = range?.last,
        )

        /**
         * Shared by the ease-in badge and the ease-in dose text.
         */
        private fun repsText(n: Int) = tp(n, "%1\$d rep", "%1\$d reps", n)
    }
}
