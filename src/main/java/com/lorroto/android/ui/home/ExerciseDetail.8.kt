package com.lorroto.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.core.DurationFormat
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseProgress
import com.lorroto.core.ExerciseSessionStat
import com.lorroto.core.LoadKind
import com.lorroto.core.WeightEntrySettings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun ExerciseProgressSection(exercise: Exercise, sessions: List<ExerciseSessionStat>, settings: WeightEntrySettings) {
    // The metric choice and the records, driven by how the work is measured.
    val metrics: List<ProgressMetric> = when (exercise.loadKind) {
        // The first metric in each list is the one shown by default. CARDIO has none, so it gets
        // no chart and no toggles.
        LoadKind.TIMED -> listOf(ProgressMetric.DURATION)
        LoadKind.CARDIO -> emptyList()
        LoadKind.BODYWEIGHT -> listOf(ProgressMetric.REPS, ProgressMetric.HEAVIEST)
        else -> listOf(ProgressMetric.ONE_REP_MAX, ProgressMetric.HEAVIEST, ProgressMetric.VOLUME)
    }
    // Null means "use the default", which is the first entry of metrics. Keying on exercise.id
    // resets the choice when another exercise is shown, so a metric picked for one load kind never
    // carries over.
    var chosen by remember(exercise.id) { mutableStateOf<ProgressMetric?>(null) }
    val metric = chosen ?: metrics.firstOrNull()

    // Weights are stored in one unit and converted to the user's chosen display unit before
    // formatting.
    fun weight(kg: Double): String = HomeFormat.weight(settings.fromStorageToDisplay(kg, exercise), settings)
    fun value(stat: ExerciseSessionStat, progressMetric: ProgressMetric): Double = stat.value(exercise, progressMetric, settings)

    // Only sessions with a positive value for the chosen metric are plotted. When there is no
    // metric, as for CARDIO, the list is always empty and no chart is drawn.
    val trendPoints = sessions.filter { metric != null && value(it, metric) > 0.0 }
    val records = remember(sessions) { ExerciseProgress.records(sessions) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // At least two points are needed to draw a line. This also keeps the first(), last(),
        // minOf and maxOf calls below from running on an empty list.
        if (metric != null && trendPoints.size > 1) {
            GbCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) {
                    Box(Modifier.fillMaxWidth()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.Start), modifier = Modifier.align(Alignment.CenterStart)) {
                            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                                Text(
                                    if (exercise.loadKind == LoadKind.STRENGTH) metric.label() else metric.unitLabel(RepsUnit.REPS),
                                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The headline number is the value from the most recent plotted
                                // session.
                                Text(
                                    metric.display(exercise, value(trendPoints.last(), metric), settings),
                                    style = Gb.number(MaterialTheme.typography.titleMedium),
                                    modifier = Modifier.semantics { contentDescription = metric.label() },
                                )
                            }
                        }

                        // The toggles scroll sideways so that a long list of metrics stays within
                        // the card width.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .clip(Gb.shapeInner)
                                .background(Gb.inputBg())
                                .horizontalScroll(rememberScrollState())
                                .padding(3.dp),
                        ) {
                            metrics.forEach { m ->
                                val isSelected = m == metric
                                // Each toggle is announced as a tab with its selected state,
                                // matching the highlighted colours.
                                Button(
                                    onClick = { chosen = m },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                                        contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                    shape = RoundedCornerShape(5.dp),
                                    modifier = Modifier.semantics(mergeDescendants = true) { role = Role.Tab; selected = isSelected },
                                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 5.dp),
                                ) {
                                    Text(
                                        m.toggleLabel(exercise.loadKind),
                                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                }
                            }
                        }
                    }

                    // The chart grows taller when the top reps differ between sessions.
                    val repsLine = trendPoints.map { it.topReps.toDouble() }
                    // Top reps are whole numbers, so the 0.1 threshold means any difference of one
                    // rep or more. For example, reps of 8, 8, 10 give 90dp, and 8, 8, 8 give 64dp.
                    val hasVaryingReps = remember(repsLine) {
                        repsLine.size >= 2 && (repsLine.max()!! - repsLine.min()!!) > 0.1
                    }
                    SpaceEvenlyMiniTrend(
                        trendPoints.map { value(it, metric) },
                        MaterialTheme.colorScheme.primary,
                        modifier = Modifier.fillMaxWidth().height(if (hasVaryingReps) 90.dp else 64.dp),
                        showEndDot = true,
                        yAxisLabels = listOf(
                            metric.formatAxis(trendPoints.minOf { value(it, metric) }),
                            metric.formatAxis(trendPoints.maxOf { value(it, metric) }),
                        ),
                        xAxisLabels = listOf(
                            com.lorroto.android.ui.common.RelativeTime.daysAgoLabel(trendPoints.first().endedAt),
                            com.lorroto.android.ui.common.RelativeTime.daysAgoLabel(trendPoints.last().endedAt),
                        ),
                    )
                }
            }
        }

        // A short record board of personal bests, read from all sessions.
        // Weights read in the unit the user logs weights in.
        val mostAdded = stringResource(R.string.most_added)
        // Each tile is a label, a value and an optional date. A null date leaves out the date
        // line.
        val tiles: MutableList<Triple<String, String, Instant?>> = mutableListOf()
        when (exercise.loadKind) {
            LoadKind.TIMED -> tiles += Triple(stringResource(R.string.longest_hold),
                records.longestDuration?.let { DurationFormat.short(it.value) } ?: "–", records.longestDuration?.date)
            LoadKind.CARDIO -> Unit
            LoadKind.BODYWEIGHT -> {
                tiles += Triple(stringResource(R.string.most_reps), records.mostReps?.value?.toString() ?: "–", records.mostReps?.date)
                // This tile is added only when the record exists, whereas every other record tile
                // falls back to "–".
                records.heaviest?.let { tiles += Triple(mostAdded, weight(it.value), it.date) }
            }
            else -> {
                tiles += Triple(stringResource(R.string.heaviest), records.heaviest?.let { weight(it.value) } ?: "–", records.heaviest?.date)
                tiles += Triple(stringResource(R.string.est_1rm), records.estimatedOneRepMax?.let { weight(it.value) } ?: "–", records.estimatedOneRepMax?.date)
                tiles += Triple(stringResource(R.string.best_volume), records.bestVolume?.let { HomeFormat.volume(it.value, settings.unit) } ?: "–", records.bestVolume?.date)
                tiles += Triple(stringResource(R.string.most_reps), records.mostReps?.value?.toString() ?: "–", records.mostReps?.date)
            }
        }
        // The session count is always the last tile and has no date.
        tiles += Triple(stringResource(R.string.sessions), sessions.size.toString(), null)

        val locale = currentLocale()
        // The formatter is rebuilt only when the locale changes. The zone is read when it is
        // built.
        val dateFmt = remember(locale) {
            DateTimeFormatter.ofPattern(bestPattern("dMMMyy", locale), locale)
                .withZone(ZoneId.systemDefault())
        }
        // Tiles are laid out two per row. A strength exercise has 5 tiles, giving rows of 2, 2 and
        // 1, while a timed exercise has 2 tiles in a single row.
        val pairs = tiles.chunked(2)
        pairs.forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { (label, value, date) ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShapeTile,
                        color = Gb.card(),
                    ) {
                        // Merging makes a screen reader read the value, label and date of a tile
                        // as one item.
                        Column(modifier = Modifier.padding(12.dp).semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Kept to one ellipsized line so a long value can't make one tile in a
                            // row taller than its neighbour.
                            Text(
                                value,
                                style = Gb.number(MaterialTheme.typography.titleLarge),
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            date?.let { Text(dateFmt.format(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                }
                // An odd final tile gets an empty slot beside it, so the two columns still align.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
/**
 * One shape instance shared by every record tile.
 */
private val RoundedCornerShapeTile = RoundedCornerShape(18.dp)
