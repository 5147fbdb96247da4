/*
 * Turns workout values stored in kilograms, meters and seconds into short display strings,
 * converting to the user's unit and passing text through the translation helpers t, tc and tp. Set
 * and previous-set labels branch on the exercise's load kind: timed and cardio sets show durations
 * or machine metrics, bodyweight sets show a BW prefix with added load, and other kinds show a
 * weight scaled by LoadDisplay. The shared number formatter feeds weights, distances and cardio
 * metrics alike, so a change to its rounding reaches all of them. Working-set numbering skips
 * warm-ups in both setTitle and badge.
 */
package com.lorroto.core

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.min

/** Display formatting for workout data — numbers, durations, weights, set labels. */
object WorkoutFormat {

    fun number(value: Double): String {
        // Rounds to two decimals by scaling by 100: 62.456 becomes 6245.6, rounds to 6246, and
        // yields 62.46.
        val r = (value * 100.0).swiftRounded() / 100.0
        // Whole results print with no decimal point, so 60.0 shows as "60".
        if (r % 1.0 == 0.0) return r.toLong().toString()
        // Locale.US fixes the separator as '.', so trailing zeros and a bare point can be trimmed
        // reliably before localizedDecimal sees the text: 2.50 gives "2.5".
        val s = "%.2f".format(Locale.US, r).trimEnd('0').trimEnd('.')
        return localizedDecimal(s)
    }

    fun duration(seconds: Double): String = DurationFormat.clock(seconds)

    /**
     * Rounds up, so 61 seconds shows "~2m" and 0 seconds shows "~0m".
     */
    fun approxMinutes(seconds: Double): String = t("~%1\$dm", ceil(seconds / 60.0).toInt())

    fun unitSymbol(unit: WeightUnit): String = if (unit == WeightUnit.KG) t("kg") else t("lb")

    fun weight(value: String, unit: WeightUnit): String = "$value ${unitSymbol(unit)}"

    fun volume(kg: Double, unit: WeightUnit): String {
        val d = unit.fromKg(kg)
        // Converted totals of 10,000 or more switch to thousands with one decimal, so 12,345 shows
        // "12.3 t" in kg or "12.3k lb"; smaller totals are truncated by toLong, so 9,999.9 shows
        // 9999.
        if (d >= 10_000) {
            val k = localizedDecimal("%.1f".format(Locale.US, d / 1_000.0))
            return if (unit == WeightUnit.KG) t("%1\$s t", k) else t("%1\$sk lb", k)
        }
        return weight(d.toLong().toString(), unit)
    }

    /** Display number for a set's weight. null when no weight. */
    fun displayWeight(kg: Double?, exercise: Exercise?, barWeight: Double?, settings: WeightEntrySettings): Double? {
        val v = kg ?: return null
        // A missing exercise is treated as STACK, the same default used in setValues and previous.
        val kind = exercise?.loadKind ?: LoadKind.STACK
        return LoadDisplay.displayValue(v, kind, barWeight ?: settings.defaultBarWeight, settings)
    }

    /** A target/set value scaled to the exercise's load kind.
     *  Examples: "60 kg × 8" · "BW+10 × 8" */
    fun setValues(values: SetTarget, exercise: Exercise?, barWeight: Double?, settings: WeightEntrySettings): String {
        val kind = exercise?.loadKind ?: LoadKind.STACK
        return when (kind) {
            LoadKind.TIMED -> values.duration?.let(DurationFormat::short) ?: "–"
            LoadKind.CARDIO -> cardioSummary(values, exercise?.cardioMachine ?: CardioMachine.OTHER, settings.unit)
            LoadKind.BODYWEIGHT -> {
                // A null weight counts as zero added load and shows plain BW; negative values
                // already carry number's minus sign, so -20 shows "BW-20" without a plus.
                val added = values.weight ?: 0.0
                val addedText = number(settings.unit.fromKg(added))
                val add = when {
                    added == 0.0 -> tc("bodyweight", "BW")
                    added > 0 -> tc("bodyweight", "BW") + "+" + addedText
                    else -> tc("bodyweight", "BW") + addedText
                }
                add + " × " + (values.reps?.toString() ?: "–")
            }
            else -> {
                // A missing weight still gets the unit symbol, giving "– kg × 8".
                val n = displayWeight(values.weight, exercise, barWeight, settings)?.let(::number) ?: "–"
                weight(n, settings.unit) + " × " + (values.reps?.toString() ?: "–")
            }
        }
    }

    fun cardioSummary(v: SetTarget, machine: CardioMachine, unit: WeightUnit): String {
        val parts = mutableListOf<String>()
        v.duration?.let { parts += DurationFormat.short(it) }
        // Zero or negative distances are left out of the summary.
        v.distance?.takeIf { it > 0 }?.let { parts += distance(it, unit) }
        v.level?.let {
            // Rowers label this value as damper "D", every other machine as level "L".
            parts += if (machine == CardioMachine.ROWER) tc("damper", "D%1\$s", number(it)) else tc("level", "L%1\$s", number(it))
        }
        v.incline?.let { parts += t("%1\$s%%", number(it)) }
        // Speed is read as km/h; the imperial branch divides by 1.609344 km per mile, so 16.09344
        // becomes "10 mph".
        v.speed?.let { parts += if (unit == WeightUnit.KG) t("%1\$s km/h", number(it)) else t("%1\$s mph", number(it / 1.609344)) }
        v.cadence?.let { parts += "${number(it)} ${machine.cadenceUnit}" }
        v.calories?.let { parts += t("%1\$s kcal", it.toLong().toString()) }
        return if (parts.isEmpty()) "–" else parts.joinToString(" · ")
    }

    /**
     * Meters become hundredths of the display unit: 5,234 m divided by 10 is 523.4, rounds to 523,
     * and shows "5.23 km"; a mile is 1609.344 m, so 1609.344 / 16.09344 = 100 shows "1 mi".
     */
    fun distance(meters: Double, unit: WeightUnit): String =
        if (unit == WeightUnit.KG) t("%1\$s km", number((meters / 10.0).swiftRounded() / 100.0))
        else t("%1\$s mi", number((meters / 16.09344).swiftRounded() / 100.0))

    /** "Set 2" or "Warm-up", counting only working sets. */
    fun setTitle(set: SessionSet, exercise: SessionExercise): String {
        // A set not found in the exercise gives -1, which falls into the warm-up label.
        val index = exercise.sets.indexOfFirst { it.id == set.id }
        return if (set.type == SetType.WARMUP || index < 0) t("Warm-up")
        else t("Set %1\$d", exercise.sets.subList(0, index + 1).count { it.type != SetType.WARMUP })
    }

    /** Short in-set badge: the working-set number, or a set-type letter. */
    fun setBadge(set: SessionSet, exercise: SessionExercise): String =
        badge(set.type, exercise.sets.indexOfFirst { it.id == set.id }.coerceAtLeast(0), exercise.sets.map { it.type })

    fun badge(type: SetType, index: Int, types: List<SetType>): String = when (type) {
        // Counts non-warm-up types up to and including index, with min guarding an index past the
        // list: types [W, N, N] at index 2 give "2".
        SetType.NORMAL -> types.subList(0, min(index + 1, types.size)).count { it != SetType.WARMUP }.toString()
        SetType.WARMUP -> tc("set type", "W")
        SetType.DROP -> tc("set type", "D")
        SetType.FAILURE -> tc("set type", "F")
    }

    /** "3 sets · 1 warm-up", followed by the top text when given. */
    fun setsLine(working: Int, warmups: Int, top: String?): String =
        buildList {
            add(tp(working, "%1\$d set", "%1\$d sets", working))
            if (warmups > 0) add(tp(warmups, "%1\$d warm-up", "%1\$d warm-ups", warmups))
            // The top text is appended last, only when present.
            top?.let(::add)
        }.joinToString(" · ")

    /** Last time's top set, scaled to the exercise kind. */
    fun previous(previous: SetTarget?, exercise: Exercise?, barWeight: Double?, settings: WeightEntrySettings): String {
        val p = previous ?: return "–"
        val kind = exercise?.loadKind ?: LoadKind.STACK
        return when (kind) {
            LoadKind.TIMED -> p.duration?.let(DurationFormat::short) ?: "–"
            LoadKind.CARDIO -> cardioSummary(p, exercise?.cardioMachine ?: CardioMachine.OTHER, settings.unit)
            // Null reps print as 0 in bodyweight rows.
            LoadKind.BODYWEIGHT -> tc("bodyweight", "BW") + " × " + (p.reps ?: 0)
            else -> {
                val w = p.weight?.let { number(LoadDisplay.displayValue(it, kind, barWeight ?: settings.defaultBarWeight, settings)) } ?: "–"
                "$w × ${p.reps?.toString() ?: "–"}"
            }
        }
    }

    /** A suggestion's working weight in unit-aware display form.
     *  stack 60 → "60 kg" · bodyweight 10 → "+10 kg" · bodyweight 0 → "bodyweight" */
    fun suggestionWeight(kg: Double, kind: LoadKind, barWeight: Double?, settings: WeightEntrySettings): String {
        if (kind == LoadKind.BODYWEIGHT) {
            if (kg == 0.0) return t("bodyweight")
            return weight((if (kg > 0) "+" else "") + number(settings.unit.fromKg(kg)), settings.unit)
        }
        return weight(number(LoadDisplay.displayValue(kg, kind, barWeight ?: settings.defaultBarWeight, settings)), settings.unit)
    }

    fun restLabel(seconds: Int, inSuperset: Boolean): String =
        when {
            // Only positive seconds show a rest time; zero or negative falls to the superset or
            // no-rest text.
            seconds > 0 -> t("Rest %1\$s", duration(seconds.toDouble()))
            inSuperset -> t("Straight to next exercise")
            else -> t("No rest")
        }

    /** "chest" / "chest and abs" / "chest, triceps and shoulders" */
    fun muscleList(muscles: List<Muscle>): String {
        // Only the first four muscles are kept, lowercased in the CoreStrings locale.
        val names = muscles.take(4).map { it.displayName.lowercase(CoreStrings.locale) }
        return when (names.size) {
            // An empty list shows a generic phrase instead of a name.
            0, 1 -> names.firstOrNull() ?: t("these muscles")
            else -> listText(names)
        }
    }
}
