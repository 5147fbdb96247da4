/*
 * Builds two history screens from the stored workouts: a stats dashboard and a list of exercises
 * for one muscle. StatsContent derives each section once per change of its remember keys, using
 * TrainingStats and ProgressAnalysis. It then lays the sections out as keyed LazyColumn items, and
 * when no workouts exist it emits only an empty state. MuscleExercises collects the app data
 * itself, draws nothing until it has loaded, and ranks the library's exercises for one muscle by
 * how many sessions each has. Both screens use StatRow for tappable rows, which open
 * ExerciseDetailRoute or MuscleExercisesRoute through the Navigator.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.android.ui.ExerciseDetailRoute
import com.lorroto.android.ui.MuscleExercisesRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.ai.ProgressReviewDialog
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.core.HistoryFormat
import com.lorroto.core.Muscle
import com.lorroto.core.ProgressAnalysis
import com.lorroto.core.SetType
import com.lorroto.core.StoredData
import com.lorroto.core.TrainingStats
import com.lorroto.core.WeekCalendar
import java.time.Instant

/**
 * Short alias for the object whose members supply the fixed composable content used below: the
 * empty state, the section header, icons and the review button's label.
 */
private val Stats = ComposableSingletonsStatsScreenKt

/**
 * The stats dashboard over the chosen range: totals, the weekly chart, consistency, top exercises,
 * the muscle map, neglected muscles and muscle trends, and the AI review. Free users get the free
 * ranges only ([TrainingStats.dashboard] falls back for them).
 */
@Composable
fun StatsContent(model: AppModel, nav: Navigator, data: StoredData, prefs: HistoryPrefs) {
    // Pro status comes from the composition local and is a remember key below, so a change in it
    // recomputes the dashboard.
    val pro = LocalPro.current
    val selected by prefs.statsRange
    // Created once and reused, so week boundaries stay the same across recompositions.
    val calendar = remember { WeekCalendar.system() }
    // Read on every recomposition and passed into the computations below, but it is not one of
    // their keys; only those keys decide when each computation reruns.
    val now = model.now()
    val lookup = model.library.lookup
    // Reruns only when the workouts, the selection or Pro status change. The title below reads
    // dashboard.range rather than selected, because the range actually used may differ from the
    // stored choice.
    val dashboard = remember(data.workouts, selected, pro) { TrainingStats.dashboard(selected, pro, data.workouts, now, calendar, lookup) }
    // At most five entries, taken only from the workouts inside the dashboard's range.
    val top = remember(dashboard) { TrainingStats.topExercises(dashboard.workouts, limit = 5) }
    // The warmup factor is a key because it is an input to the load, so a settings change redraws
    // the map.
    val load = remember(dashboard, data.settings.warmupFactor) { TrainingStats.muscleLoad(dashboard.workouts, lookup, data.settings.warmupFactor) }
    // Unlike the sections above, this uses every workout and not only the chosen range: each
    // muscle's last training time across all history feeds the neglected list.
    val neglected = remember(data.workouts) { TrainingStats.neglected(TrainingStats.lastTrained(data.workouts, lookup), now, calendar) }
    // Gets the number of weeks in the dashboard, the range's workouts and all body measurements;
    // its result supplies both the consistency card and the muscle trends.
    val report = remember(dashboard, data.measurements) {
        ProgressAnalysis.report(dashboard.weeks.size, dashboard.workouts, data.measurements, lookup, now)
    }
    // rememberSaveable keeps the chart metric and the dialog flag across configuration changes;
    // the metric starts at workout counts.
    var metric by rememberSaveable { mutableStateOf(WeekMetric.WORKOUTS) }
    var reviewing by rememberSaveable { mutableStateOf(false) }
    val unit = data.settings.weight.unit

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("stats"),
        contentPadding = PaddingValues(start = Gb.screenPadding, end = Gb.screenPadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no workouts at all, the early return leaves the empty state as the only item, so no
        // section is drawn for an empty history.
        if (data.workouts.isEmpty()) {
            item(content = Stats.noStatsEmptyState)
            return@LazyColumn
        }
        item(key = "range") {
            Text(
                dashboard.range.longTitle,
                modifier = Modifier.padding(start = 4.dp).testTag("statsRangeTitle"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Four tiles with equal weight split the row's width evenly.
        item(key = "summary") {
            val summary = dashboard.summary
            GbCard {
                Row(Modifier.fillMaxWidth()) {
                    StatTile(R.string.workouts, "${summary.workouts}", Modifier.weight(1f))
                    StatTile(R.string.time, HistoryFormat.shortDuration(summary.duration), Modifier.weight(1f))
                    StatTile(R.string.volume, HistoryFormat.volume(summary.volume, unit), Modifier.weight(1f))
                    StatTile(R.string.week_streak, "${summary.weekStreak}", Modifier.weight(1f))
                }
            }
        }
        item(key = "weekly") {
            GbCard {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // One segment per WeekMetric entry; itemShape receives the index and the entry
                    // count so each segment gets the shape for its position in the row.
                    WeekMetric.entries.forEachIndexed { index, entry ->
                        SegmentedButton(
                            selected = metric == entry,
                            onClick = { metric = entry },
                            shape = SegmentedButtonDefaults.itemShape(index, WeekMetric.entries.size),
                            icon = Stats.emptyContentA,
                            label = { Text(stringResource(entry.title), maxLines = 1) },
                        )
                    }
                }
                val weeks = dashboard.weeks
                // Turns each week into a Double for the bar heights. Workouts stay a count, volume
                // is converted from kilograms to the display unit, and duration is divided by
                // 3600, so a week with duration 5400 plots as 1.5 hours.
                val values = weeks.map {
                    when (metric) {
                        WeekMetric.WORKOUTS -> it.workouts.toDouble()
                        WeekMetric.VOLUME -> unit.fromKg(it.volume)
                        WeekMetric.TIME -> it.duration / 3600.0
                    }
                }
                // yLabel formats the plotted axis values, while valueText formats the raw fields
                // of week i, so its volume goes through HistoryFormat.volume with the unit instead
                // of the converted bar value.
                BarChart(
                    values = values,
                    xLabels = weeks.map { Dates.axis(it.weekStart) },
                    yLabel = {
                        when (metric) {
                            WeekMetric.WORKOUTS -> number(it)
                            WeekMetric.VOLUME -> HistoryFormat.volumeAxis(it)
                            WeekMetric.TIME -> HistoryFormat.hoursAxis(it)
                        }
                    },
                    valueText = { i ->
                        val week = weeks[i]
                        val value = when (metric) {
                            // Each branch matches the chosen metric, so the per-bar text always
                            // describes the same quantity as the bar.
                            WeekMetric.WORKOUTS -> "${week.workouts}"
                            WeekMetric.VOLUME -> HistoryFormat.volume(week.volume, unit)
                            WeekMetric.TIME -> HistoryFormat.shortDuration(week.duration)
                        }
                        "${Dates.dayMonth(week.weekStart)} · $value"
                    },
                    description = stringResource(metric.title),
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
        item(key = "consistency") {
            // Both figures come from the progress report, not the dashboard summary. weeksTrained
            // is passed twice: once to choose the plural form and once as the formatted number.
            val consistency = report.consistency
            GbCard {
                Text(stringResource(R.string.consistency_line), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(
                        R.string.x_per_week_x,
                        number(consistency.perWeek),
                        pluralStringResource(R.plurals.n_weeks, consistency.weeksTrained, consistency.weeksTrained),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The header and the card are emitted only when the range has at least one logged
        // exercise.
        if (top.isNotEmpty()) {
            item(key = "topHeader", content = Stats.topExercisesHeader)
            item(key = "top") {
                GbCard {
                    top.forEachIndexed { index, entry ->
                        StatRow(
                            model.name(entry.exerciseId),
                            pluralStringResource(R.plurals.n_sessions, entry.sessions, entry.sessions),
                            Modifier.testTag("topExercise-${entry.exerciseId}"),
                        ) { nav.open(ExerciseDetailRoute(entry.exerciseId)) }
                        // Dividers go only between rows, so none follows the last entry.
                        if (index < top.lastIndex) HorizontalDivider()
                    }
                }
            }
        }
        item(key = "muscles") {
            GbCard {
                SectionHeader(stringResource(R.string.muscles_trained), subtitle = stringResource(R.string.tap_muscle_to_find))
                // A tapped muscle opens its exercise list by the muscle's raw value.
                MuscleMap(
                    load,
                    data.settings.bodyGender,
                    Modifier.fillMaxWidth().height(220.dp).padding(top = 8.dp).testTag("statsMuscleMap"),
                    onTap = { nav.open(MuscleExercisesRoute(it.rawValue)) },
                )
            }
        }
        item(key = "neglected") {
            GbCard {
                SectionHeader(stringResource(R.string.not_trained_lately))
                // This message shows when no muscle qualifies, and the forEach below then draws
                // nothing.
                if (neglected.isEmpty()) {
                    Text(stringResource(R.string.every_muscle_trained), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A muscle that was never trained has a null last date and shows the never string;
                // otherwise the date is given relative to now.
                neglected.forEach { entry ->
                    StatRow(
                        entry.muscle.displayName,
                        entry.last?.let { stringResource(R.string.last_trained_x, Dates.relativeDay(it, now)) } ?: stringResource(R.string.never),
                    ) { nav.open(MuscleExercisesRoute(entry.muscle.rawValue)) }
                }
            }
        }
        // Muscles whose value did not change fall into neither list: before 4 and after 6 goes up,
        // 6 to 4 goes down, and 5 to 5 is left out.
        val up = report.muscles.filter { it.after > it.before }
        val down = report.muscles.filter { it.after < it.before }
        // The trends card is skipped entirely when no muscle moved either way.
        if (up.isNotEmpty() || down.isNotEmpty()) {
            item(key = "trends") {
                GbCard {
                    // Pairs each title with its list so both halves share one layout; an empty
                    // half is left out along with its title.
                    listOf(R.string.going_up to up, R.string.going_down to down).forEach { (title, trends) ->
                        if (trends.isNotEmpty()) {
                            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
                            Text(
                                trends.joinToString(" · ") { "${it.muscle.displayName} ${number(it.before)} → ${number(it.after)}" },
                                modifier = Modifier.padding(bottom = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
        item(key = "review") {
            // The dialog opens only when requirePro for the AI coach returns true; otherwise the
            // flag stays false.
            OutlinedButton(
                onClick = { if (model.requirePro(ProFeature.AI_COACH)) reviewing = true },
                modifier = Modifier.fillMaxWidth().testTag("reviewWithAI"),
                content = Stats.reviewWithAiContent,
            )
        }
    }
    // Drawn outside the LazyColumn, so it is not one of the list items. Its week count comes from
    // prefs.progressWeeks rather than the stats range, and dismissing it clears the saved flag.
    if (reviewing) ProgressReviewDialog(model, prefs.progressWeeks.intValue, onDismiss = { reviewing = false }, onUpdated = {})
}

/**
 * A value stacked above its label. maxLines keeps the value to one line, and the label comes from
 * a string resource id.
 */
@Composable
private fun StatTile(title: Int, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, style = Gb.number(MaterialTheme.typography.titleMedium), maxLines = 1)
        Text(stringResource(title), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Full-width tappable row. The title's weight takes the free space, so the detail text and the
 * chevron sit at the trailing edge.
 */
@Composable
private fun StatRow(title: String, detail: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // padding comes after clickable in the chain, so the touch area includes the vertical padding.
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Stats.chevronIcon()
    }
}

/**
 * Exercises for one muscle: those that work it primarily, then secondarily, with how often each
 * was trained; a row opens the exercise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MuscleExercises(model: AppModel, nav: Navigator, muscle: Muscle) {
    // Nothing is drawn until the data flow has a value; collectAsStateWithLifecycle only collects
    // while the lifecycle is at least started.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val lookup = model.library.lookup
    // Last training time for this muscle across all workouts, or null when no workout has trained
    // it.
    val last: Instant? = remember(data.workouts) { TrainingStats.lastTrained(data.workouts, lookup)[muscle] }
    // Int.MAX_VALUE lifts the limit, so every exercise in the history gets its session count,
    // keyed by exercise id.
    val sessions = remember(data.workouts) { TrainingStats.topExercises(data.workouts, Int.MAX_VALUE).associate { it.exerciseId to it.sessions } }
    // Highest session count first; exercises that were never logged count as 0.
    val primary = model.exercises.filter { muscle in it.primaryMuscles }.sortedByDescending { sessions[it.id] ?: 0 }
    // Leaves out exercises that are already in the primary list, so no exercise appears in both.
    val secondary = model.exercises.filter { muscle in it.secondaryMuscles && muscle !in it.primaryMuscles }
        .sortedByDescending { sessions[it.id] ?: 0 }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(muscle.displayName) },
                navigationIcon = { IconButton(onClick = nav::back, content = Stats.backIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize().testTag("muscleExercises"),
            contentPadding = PaddingValues(start = Gb.screenPadding, end = Gb.screenPadding, bottom = 24.dp),
        ) {
            item {
                Text(
                    last?.let { stringResource(R.string.last_trained_x, Dates.relativeDay(it)) } ?: stringResource(R.string.not_trained_yet),
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A list adds a header and rows only when it is non-empty. Item keys join the title
            // resource with the exercise id, so keys stay distinct across both lists.
            listOf(R.string.primary_muscle to primary, R.string.secondary_muscles to secondary).forEach { (title, list) ->
                if (list.isNotEmpty()) {
                    item { ListHeader(stringResource(title)) }
                    items(list, key = { "$title-${it.id}" }) { exercise ->
                        val count = sessions[exercise.id] ?: 0
                        StatRow(
                            exercise.name,
                            pluralStringResource(R.plurals.n_sessions, count, count),
                            Modifier.testTag("muscleExercise-${exercise.id}"),
                        ) { nav.open(ExerciseDetailRoute(exercise.id)) }
                    }
                }
            }
        }
    }
}
