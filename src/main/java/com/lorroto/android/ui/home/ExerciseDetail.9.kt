package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseSessionStat
import com.lorroto.core.LoadDisplay
import com.lorroto.core.WeightEntrySettings

// Progress section of the exercise detail screen: helpers that turn stored loads and
// session stats into displayed values, and the card body that lays out the progress
// title, the metric dropdown, the line chart and the caption below it.

/** Converts a stored load into the value shown for this exercise's load kind. */
private fun displayLoad(exercise: Exercise, settings: WeightEntrySettings, value: Double): Double =
    LoadDisplay.displayValue(value, exercise.loadKind, settings.defaultBarWeight, settings)

/** Formats a stored load as a rounded weight in the user's unit. */
private fun weightText(settings: WeightEntrySettings, exercise: Exercise, value: Double): String =
    HomeFormat.weight(number(HomeFormat.rounded1(displayLoad(exercise, settings, value))), settings.unit)

/** @return the value of this metric for one session, as plotted on the progress chart. */
private fun ProgressMetric.value(settings: WeightEntrySettings, exercise: Exercise, stat: ExerciseSessionStat): Double =
    when (this) {
        // These go through the same load-kind conversion as weightText, so the chart matches the
        // weights shown elsewhere on the screen.
        ProgressMetric.ONE_REP_MAX -> displayLoad(exercise, settings, stat.estimatedOneRepMax)
        ProgressMetric.HEAVIEST -> displayLoad(exercise, settings, stat.heaviest)
        // Volume skips displayLoad, so the load kind and bar weight never change it; it is only
        // converted from kilograms to the user's unit.
        ProgressMetric.VOLUME -> settings.unit.fromKg(stat.volume)
        // Reps and duration are plotted as raw counts, unaffected by the weight unit or the load
        // kind.
        ProgressMetric.REPS -> stat.mostReps.toDouble()
        ProgressMetric.DURATION -> stat.longestDuration.toDouble()
    }

@Composable
private fun ColumnScope.progressCardContent(
    sessions: List<ExerciseSessionStat>,
    metric: ProgressMetric,
    exercise: Exercise,
    settings: WeightEntrySettings,
    availableMetrics: List<ProgressMetric>,
    metricState: MutableState<ProgressMetric>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.progress),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The metric picker only shows when there is more than one metric to choose from.
            if (availableMetrics.size > 1) {
                // Because this state is remembered inside the branch, it is dropped and the menu
                // starts closed again whenever the picker disappears and comes back.
                var metricMenuOpen by remember { mutableStateOf(false) }
                // The Box anchors the dropdown menu to the button.
                Box(contentAlignment = Alignment.TopStart) {
                    // Screen readers hear the metric_x wording around the title rather than the
                    // bare title shown on the button.
                    val description = stringResource(R.string.metric_x, stringResource(metric.title))
                    SmallTextButton(
                        stringResource(metric.title),
                        { metricMenuOpen = true },
                        Modifier.semantics { contentDescription = description },
                        Icons.Default.UnfoldMore,
                    )
                    // Picking an option only writes the caller's metricState; the chart and
                    // caption follow once the caller passes the new value back in as metric.
                    DropdownMenu(expanded = metricMenuOpen, onDismissRequest = { metricMenuOpen = false }) {
                        availableMetrics.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(stringResource(option.title)) },
                                onClick = {
                                    metricState.value = option
                                    metricMenuOpen = false
                                },
                            )
                        }
                    }
                }
            }
        }

        val appearances = sessions.map { it.date to metric.value(settings, exercise, it) }
        LineChart(appearances, stringResource(metric.title))

        // Lowercased with the current locale's rules so the title reads correctly in the middle of
        // a caption sentence.
        val loadTitle = LoadDisplay.columnTitle(exercise.loadKind, settings).lowercase(currentLocale())
        val unitSymbol = HomeFormat.unitSymbol(settings.unit)
        // This when has no else branch, so a new ProgressMetric needs a caption here as well as a
        // value above.
        val captionForPlottedMetric = when (metric) {
            ProgressMetric.ONE_REP_MAX -> stringResource(R.string.metric_1rm_caption, loadTitle)
            ProgressMetric.HEAVIEST -> stringResource(R.string.metric_heaviest_caption, loadTitle)
            ProgressMetric.VOLUME -> stringResource(R.string.metric_volume_caption, unitSymbol)
            ProgressMetric.REPS -> stringResource(R.string.metric_reps_caption)
            ProgressMetric.DURATION -> stringResource(R.string.metric_duration_caption)
        }
        Text(
            captionForPlottedMetric,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
