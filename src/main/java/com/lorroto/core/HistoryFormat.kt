package com.lorroto.core

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Wording and number formatting for the history screens — shortDuration, setBadge,
 * setValues, percent changes, axis labels, the minutes stepper, the 1RM badge.
 */
object HistoryFormat {

    fun number(value: Double): String {
        // Rounds to hundredths first, so 2.499 and 2.501 both print as "2.5".
        val r = (value * 100).swiftRounded() / 100
        // Whole values print with no decimal point, for example 3.0 gives "3".
        if (r % 1.0 == 0.0) return r.toLong().toString()
        // Formatted in Locale.US so the zero and point trimming sees a '.', and localized only
        // afterwards, for example 2.50 gives "2.5".
        return "%.2f".format(Locale.US, r).trimEnd('0').trimEnd('.').localizedDecimal()
    }

    fun shortDuration(seconds: Double): String {
        // Truncates to whole minutes, for example 5399 s gives 89 min, shown as "1h 29m". Anything
        // under a minute shows "0m".
        val s = (seconds / 60).toInt()
        return if (s >= 60) t("%1\$dh %2\$dm", s / 60, s % 60)
        else t("%1\$dm", s)
    }

    // Units & volume formatting (symbols and distances delegate to WorkoutFormat)
    fun unitSymbol(unit: WeightUnit): String =
        WorkoutFormat.unitSymbol(unit)

    fun weight(value: String, unit: WeightUnit): String =
        "$value ${unitSymbol(unit)}"

    /** Volume display (kg stored): from 10 000 in the display unit it folds to tonnes (kg) or "k lb". */
    fun volume(kg: Double, unit: WeightUnit): String {
        val v = unit.fromKg(kg)
        // The threshold is in the display unit, for example 12 345 kg gives "12.3 t".
        return if (v >= 10_000) {
            val k = "%.1f".format(Locale.US, v / 1000).localizedDecimal()
            if (unit == WeightUnit.KG) t("%1\$s t", k)
            else t("%1\$sk lb", k)
        } else {
            weight(v.toInt().toString(), unit)
        }
    }

    /** Set-type badge — warm-up gets the "W", drops "D", failure "F", working its ordinal
     *  (non-warm-up sets up to and including `index`). */
    fun badge(type: SetType, index: Int, types: List<SetType>): String = when (type) {
        SetType.WARMUP -> tc("set type", "W")
        SetType.DROP -> tc("set type", "D")
        SetType.FAILURE -> tc("set type", "F")
        // Drop and failure sets also advance the ordinal, for example types [W, N, D, N] at index
        // 3 give "3".
        SetType.NORMAL -> types.take(index + 1).count { it != SetType.WARMUP }.toString()
    }

    /** A set's badge within a session exercise — locates the set in the exercise and
     *  ordinals it against the exercise's other sets (warm-ups stay out of the count). */
    fun setBadge(set: SessionSet, exercise: SessionExercise): String {
        // A set id not found in the exercise falls back to index 0.
        val index = exercise.sets.indexOfFirst { it.id == set.id }.coerceAtLeast(0)
        return badge(set.type, index, exercise.sets.map { it.type })
    }

    fun distance(meters: Double, unit: WeightUnit): String =
        WorkoutFormat.distance(meters, unit)

    fun machineName(machine: CardioMachine): String = when (machine) {
        CardioMachine.TREADMILL -> t("Treadmill")
        CardioMachine.ELLIPTICAL -> t("Elliptical")
        CardioMachine.BIKE -> t("Bike")
        CardioMachine.ROWER -> t("Rower")
        CardioMachine.STAIRS -> t("Stairs")
        CardioMachine.OTHER -> t("Other")
    }

    /** The condensed cardio line — only the fields that are set, in a fixed order:
     *  duration, distance, level, incline, speed, cadence, calories (rower levels show as "D8"). */
    fun cardioSummary(v: SetTarget, machine: CardioMachine, unit: WeightUnit): String {
        val parts = mutableListOf<String>()
        v.duration?.let { parts += DurationFormat.short(it) }
        // A zero distance is left out like a missing one.
        v.distance?.takeIf { it > 0 }?.let { parts += distance(it, unit) }
        v.level?.let {
            parts += if (machine == CardioMachine.ROWER) tc("damper", "D%1\$s", number(it))
            else tc("level", "L%1\$s", number(it))
        }
        v.incline?.let { parts += t("%1\$s%%", number(it)) }
        v.speed?.let {
            parts += if (unit == WeightUnit.KG) t("%1\$s km/h", number(it))
            else t("%1\$s mph", number(it / 1.609344))
        }
        v.cadence?.let { parts += "${number(it)} ${machine.cadenceUnit}" }
        v.calories?.let { parts += t("%1\$s kcal", it.toInt().toString()) }
        return if (parts.isEmpty()) "–" else parts.joinToString(" · ")
    }

    /** Exercise-aware set summary. */
    fun setValues(
        values: SetTarget,
        exercise: Exercise?,
        barWeight: Double?,
        settings: WeightEntrySettings,
    ): String {
        // A missing exercise or load kind is formatted as a stack load.
        val kind = exercise?.loadKind ?: LoadKind.STACK
        when (kind) {
            LoadKind.TIMED -> return values.duration?.let { DurationFormat.short(it) } ?: "–"
            LoadKind.CARDIO -> return cardioSummary(
                values,
                exercise?.cardioMachine ?: CardioMachine.OTHER,
                settings.unit,
            )
            else -> Unit
        }
        if (kind == LoadKind.BODYWEIGHT) {
            val extra = values.weight ?: 0.0
            var extraText = tc("bodyweight", "BW")
            if (extra != 0.0) {
                // Negative values already carry their sign ("BW-10"), so only positive ones get a
                // "+".
                extraText += if (extra > 0) "+${number(settings.unit.fromKg(extra))}"
                else number(settings.unit.fromKg(extra))
            }
            return "$extraText × ${values.reps?.toString() ?: "–"}"
        }
        val load = values.weight?.let { stored ->
            LoadDisplay.displayValue(stored, kind, barWeight ?: settings.defaultBarWeight, settings)
        }
        val weightText = load?.let { number(it) } ?: "–"
        return "${weight(weightText, settings.unit)} × ${values.reps?.toString() ?: "–"}"
    }

    /** The session detail's compact set tally — "3 sets · 1 warm-up", plus `top` when given. */
    fun setsLine(working: Int, warmups: Int, top: String?): String {
        val parts = mutableListOf(tp(working, "%1\$d set", "%1\$d sets", working))
        if (warmups > 0) parts += tp(warmups, "%1\$d warm-up", "%1\$d warm-ups", warmups)
        top?.let { parts += it }
        return parts.joinToString(" · ")
    }

    /** A signed whole-percent change — "+12%", "−8%". */
    fun percent(change: Double): String {
        // `change` is a fraction, for example 0.123 gives "+12%". Zero shows as "+0%", and
        // negatives print their absolute value after a minus sign.
        val p = (change * 100).swiftRounded().toInt()
        return if (p >= 0) t("+%1\$d%%", p) else t("−%1\$d%%", -p)
    }

    /**
     * Rounds to one decimal of thousands, for example 12 345 gives 123 / 10, shown as "12.3k".
     */
    fun volumeAxis(value: Double): String =
        if (value >= 1000) t("%1\$sk", number((value / 100).swiftRounded() / 10)) else number(value)

    fun hoursAxis(value: Double): String =
        t("%1\$sh", number(value))

    /**
     * The stepper never leaves 1 to 600 minutes.
     */
    fun stepMinutes(minutes: Int, by: Int): Int = (minutes + by).coerceIn(1, 600)

    /** "45m", "1h 30m". */
    fun minutesText(minutes: Int): String = shortDuration(minutes.toDouble() * 60)

    /** The session screen's estimated-1RM chip for a working set ("1RM 110"). */
    fun oneRepMax(set: SessionSet, exercise: Exercise?): String? {
        val weight = set.actual.weight ?: return null
        val reps = set.actual.reps ?: return null
        // Warm-ups and sets with no known exercise get no chip.
        if (set.type == SetType.WARMUP || exercise == null) return null
        if (exercise.loadKind?.usesWeight != true || weight <= 0) return null
        val effective = LoadDisplay.effectiveLoad(
            weight,
            exercise.loadKind,
            exercise.isUnilateral,
        )
        // The estimate is rounded to a whole number before display.
        return t("1RM %1\$s", number(OneRepMax.estimate(effective, reps).roundToInt().toDouble()))
    }

}
