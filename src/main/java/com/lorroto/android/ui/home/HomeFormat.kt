/*
 * Turns workout values such as durations, weights, set targets, rest times, rep ranges and muscle
 * sets into display text, mostly by delegating to the core formatters. The few helpers that read
 * string resources or the locale are composable and must be called from composition. The rounding
 * helpers scale a value up, round it with swiftRounded, then scale it back down.
 */
package com.lorroto.android.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R
import com.lorroto.android.duration
import com.lorroto.core.CardioMachine
import com.lorroto.core.Exercise
import com.lorroto.core.HistoryFormat
import com.lorroto.core.LoadDisplay
import com.lorroto.core.LoadKind
import com.lorroto.core.Muscle
import com.lorroto.core.SetTarget
import com.lorroto.core.SetType
import com.lorroto.core.WeightEntrySettings
import com.lorroto.core.WeightUnit
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.swiftRounded
import kotlin.ranges.IntRange

/** Formatters shared by the Home screens. Most are thin wrappers over
 *  `com.lorroto.core.WorkoutFormat` and `HistoryFormat`. */
object HomeFormat {

    fun shortDuration(seconds: Double): String = HistoryFormat.shortDuration(seconds)

    fun volume(kg: Double, unit: WeightUnit): String = WorkoutFormat.volume(kg, unit)

    fun unitSymbol(unit: WeightUnit): String = WorkoutFormat.unitSymbol(unit)
    fun weight(value: String, unit: WeightUnit): String = WorkoutFormat.weight(value, unit)
    /**
     * A null kg gives null. A missing exercise is treated as LoadKind.STACK, and a missing bar
     * weight falls back to settings.defaultBarWeight before LoadDisplay converts the value.
     */
    fun displayWeight(kg: Double?, exercise: Exercise?, barWeight: Double?, settings: WeightEntrySettings): Double? =
        kg?.let { LoadDisplay.displayValue(it, exercise?.loadKind ?: LoadKind.STACK, barWeight ?: settings.defaultBarWeight, settings) }
    fun setValues(values: SetTarget, exercise: Exercise?, barWeight: Double?, settings: WeightEntrySettings): String =
        WorkoutFormat.setValues(values, exercise, barWeight, settings)

    fun cardioSummary(v: SetTarget, machine: CardioMachine, unit: WeightUnit): String =
        WorkoutFormat.cardioSummary(v, machine, unit)

    fun distance(meters: Double, unit: WeightUnit): String = WorkoutFormat.distance(meters, unit)
    fun machineName(machine: CardioMachine): String = HistoryFormat.machineName(machine)

    fun badge(type: SetType, index: Int, types: List<SetType>): String =
        WorkoutFormat.badge(type, index, types)

    fun setsLine(working: Int, warmups: Int, top: String?): String =
        WorkoutFormat.setsLine(working, warmups, top)

    fun restLabel(seconds: Int, inSuperset: Boolean): String =
        WorkoutFormat.restLabel(seconds, inSuperset)

    // Zero seconds means no rest; inside a superset that means moving straight on.
    @Composable
    fun restOption(seconds: Int, inSuperset: Boolean): String =
        if (seconds > 0) duration(seconds.toLong()) else if (inSuperset) {
            // Negative seconds fail the seconds > 0 test, so they reach these branches just as
            // zero does.
            stringResource(R.string.no_rest_next_exercise)
        } else {
            stringResource(R.string.no_rest)
        }

    /**
     * For example, 8..8 gives "8" and 8..12 gives "8–12" with an en dash. A reversed range such as
     * 12..8 is printed as "12–8" without being swapped.
     */
    fun repRange(range: IntRange): String =
        if (range.first == range.last) range.first.toString() else "${range.first}\u2013${range.last}"

    @Composable
    fun musclesSummary(muscles: Set<Muscle>): String {
        // Sorting by display name keeps the output independent of the set's iteration order.
        val names = muscles.map { it.displayName }.sorted()
        // One or two names are joined with the localized separator, while three or more collapse
        // to a plural count, such as n_muscles with 3. An empty set joins to an empty string.
        return if (names.size <= 2) names.joinToString(stringResource(R.string.list_separator))
        else pluralStringResource(R.plurals.n_muscles, names.size, names.size)
    }

    @Composable
    fun searchPrompt(muscles: Set<Muscle>, total: Int): String {
        if (muscles.isEmpty()) {
            // With no muscle filter, the prompt counts all total exercises through the plural
            // resource.
            return pluralStringResource(R.plurals.search_x_exercises, total, total)
        }
        val summary = musclesSummary(muscles)
        // The summary is lowercased with the first configured locale so it fits mid-sentence in
        // the template.
        val locale = LocalConfiguration.current.locales[0]
        return stringResource(R.string.search_x_muscle_exercises, summary.lowercase(locale))
    }

    /**
     * For example, 2.36 becomes 23.6, rounds to 24 and returns 2.4.
     */
    fun rounded1(value: Double): Double = (value * 10).swiftRounded() / 10

    fun rounded2(value: Double): Double = (value * 100).swiftRounded() / 100
    /**
     * toInt truncates toward zero, so 119 seconds gives 1 and 59 seconds gives 0.
     */
    fun minutes(seconds: Double): Int = (seconds / 60).toInt()
}
