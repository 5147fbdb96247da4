/*
 * Renders the History screen, where a centered segmented picker switches among three sections by
 * index, the top-bar action changes with the section, and the body shows that section's content.
 * The section index is hoisted: the screen reads `section` and reports taps through `onSection`
 * without storing the index itself. Two saveable flags, set from the top bar or the workout list,
 * open the past-workout editor and the measurement dialog after the Scaffold. Stats range picks go
 * through pickStatsRange, which checks Pro first, and three small route wrappers map raw strings
 * to enums with defaults.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.core.HistoryEditing
import com.lorroto.core.MeasurementSite
import com.lorroto.core.Muscle
import com.lorroto.core.StatsRange

// The History top-level: one screen with Stats | Workouts | Body selected
// from a center segmented picker, the time window tucked behind a small icon,
// and the selected section's own action as a trailing icon. The picker rides
// the centered-title slot at width-constrained intrinsic width.
private val sectionTitles = listOf(R.string.stats, R.string.workouts, R.string.body)

/** History with Stats, Workouts and Body sections; [section] picks the shown one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(model: AppModel, nav: Navigator, section: Int, onSection: (Int) -> Unit) {
    // When the model's data is null, nothing is drawn, not even the top bar; the screen recomposes
    // and fills in once data arrives.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val prefs = rememberHistoryPrefs()
    // rememberSaveable keeps both dialog flags across configuration changes, so an open dialog
    // comes back after rotation.
    var showEditor by rememberSaveable { mutableStateOf(false) }
    var showMeasure by rememberSaveable { mutableStateOf(false) }

    // The pinned behavior never collapses the bar. Wiring its connection into the Scaffold lets
    // the bar react when the content scrolls beneath it.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    SingleChoiceSegmentedButtonRow(
                        Modifier
                            .widthIn(max = 280.dp)
                            .testTag("historySection"),
                    ) {
                        // The list index is the section number (0 Stats, 1 Workouts, 2 Body).
                        // itemShape(index, size) rounds only the outer ends of the row. Because
                        // selection is section == index, a value outside 0..2 leaves every button
                        // unselected.
                        sectionTitles.forEachIndexed { index, label ->
                            SegmentedButton(
                                selected = section == index,
                                onClick = { onSection(index) },
                                shape = SegmentedButtonDefaults.itemShape(index, sectionTitles.size),
                                icon = {},
                                label = { Text(stringResource(label), maxLines = 1) },
                            )
                        }
                    }
                },
                actions = {
                    when (section) {
                        // The actions use the same index: 0 shows the range menu, 1 opens the
                        // editor, and any other value opens the measurement dialog.
                        0 -> StatsRangeMenu(model, prefs)
                        1 -> IconButton(onClick = { showEditor = true }) { HistoryEntryLogPastWorkoutIconLambda() }
                        else -> IconButton(onClick = { showMeasure = true }) { HistoryEntryMeasureNowIconLambda() }
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
        ) {
            // Any section other than 0 or 1 shows Body. For example, section 5 shows Body while no
            // picker button is selected.
            when (section) {
                0 -> StatsContent(model, nav, data, prefs)
                // The list's own log-past callback sets the same flag as the top-bar icon, so both
                // paths open one editor.
                1 -> WorkoutHistoryList(model, nav, data, onLogPast = { showEditor = true })
                else -> BodyContent(model, nav, data, prefs)
            }
        }
    }

    if (showEditor) {
        // The draft is remembered only while this block is composed. It is built once when the
        // editor opens, kept through recompositions and dropped when the flag clears, so the next
        // opening starts from a fresh model.now().
        val draft = remember { HistoryEditing.newPastWorkout(model.now(), zone()) }
        WorkoutEditorDialog(
            model = model,
            workout = draft,
            isNew = true,
            onDismiss = { showEditor = false },
            onSave = { model.saveLoggedWorkout(it) },
        )
    }
    if (showMeasure) {
        // Only circumference sites are offered in this dialog.
        MeasureSessionDialog(
            model = model,
            sites = MeasurementSite.circumferences,
            onDismiss = { showMeasure = false },
        )
    }
}

@Composable
private fun StatsRangeMenu(model: AppModel, prefs: HistoryPrefs) {
    // Plain remember, unlike the dialog flags, so the menu comes back closed after a configuration
    // change.
    var open by remember { mutableStateOf(false) }
    // This is a delegated state read, so the icon's description and the check mark follow every
    // range change.
    val statsRange by prefs.statsRange
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.testTag("statsRange")) {
            Icon(
                Icons.Outlined.CalendarMonth,
                contentDescription = stringResource(R.string.range_x, statsRange.longTitle),
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            StatsRange.entries.forEach { range ->
                val pro = LocalPro.current
                // The Pro icon appears only when the user lacks Pro and the range isn't free. For
                // example, with no Pro a non-free range gets the icon and a free range gets none.
                DropdownMenuItem(
                    text = { Text(range.longTitle) },
                    onClick = {
                        open = false
                        pickStatsRange(model, prefs, range)
                    },
                    leadingIcon = {
                        if (range == statsRange) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = stringResource(R.string.selected),
                            )
                        } else {
                            // A 24dp gap keeps unchecked labels in line with the checked one.
                            Spacer(Modifier.size(24.dp))
                        }
                    },
                    trailingIcon = if (!pro && !range.isFree) {
                        HistoryEntryProIconLambda
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/** Ranges that aren't free need Pro: without it the paywall is offered and the range stays. */
internal fun pickStatsRange(model: AppModel, prefs: HistoryPrefs, range: StatsRange) {
    // With Pro, or with a free range, the range is stored. Otherwise requirePro(STATS) is called
    // and prefs keep the old range; for example, picking a non-free range without Pro leaves the
    // menu's check where it was.
    if (model.isPro.value || range.isFree) prefs.setStatsRange(range) else model.requirePro(ProFeature.STATS)
}

@Composable
fun WorkoutDetailScreen(model: AppModel, nav: Navigator, workoutId: String) =
    WorkoutDetail(model, nav, workoutId)

/**
 * The site string is matched on rawValue, and an unknown or empty string falls back to WAIST.
 */
@Composable
fun MeasurementSiteScreen(model: AppModel, nav: Navigator, site: String) =
    MeasurementSiteDetail(model, nav, MeasurementSite.entries.find { it.rawValue == site } ?: MeasurementSite.WAIST)

/**
 * The muscle string is matched on rawValue, and an unknown value falls back to CHEST.
 */
@Composable
fun MuscleExercisesScreen(model: AppModel, nav: Navigator, muscle: String) =
    MuscleExercises(model, nav, Muscle.entries.find { it.rawValue == muscle } ?: Muscle.CHEST)
