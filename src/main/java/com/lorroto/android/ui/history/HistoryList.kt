/*
 * Shows the workout history as a scrolling list. WorkoutHistoryList filters the stored workouts
 * through FreeTier based on pro status and the current time, groups the survivors by month, and
 * emits a sticky month header followed by one HistoryRow per workout. A locked card at the end
 * counts the hidden workouts. Every delete gesture in HistoryRow goes through onDelete, which only
 * stores the workout in the list's deletingWorkout state. The actual deletion waits for
 * ConfirmDialog, whose onConfirm calls model.deleteWorkout. HistoryCard draws the content of each
 * row from the workout, the settings and values computed by the model.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.duration
import com.lorroto.android.localPro
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.WorkoutDetailRoute
import com.lorroto.android.ui.common.EmptyState
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.FreeTier
import com.lorroto.core.HistoryFormat
import com.lorroto.core.HistoryGrouping
import com.lorroto.core.StoredData

@Composable
fun WorkoutHistoryList(
    model: AppModel,
    nav: Navigator,
    data: StoredData,
    onLogPast: () -> Unit,
) {
    val now = model.now()
    val isPro = localPro.current
    // The filter is cached per workouts list and pro status. now is read on every composition but
    // is not a key, so the cached result keeps the time of its last computation until workouts or
    // isPro change.
    val visible = remember(data.workouts, isPro) { FreeTier.visibleWorkouts(data.workouts, isPro, now, zone()) }
    // Regrouping runs only when a new visible list instance is produced, so unchanged data is not
    // regrouped on recomposition.
    val byMonth = remember(visible) { HistoryGrouping.byMonth(visible, zone()) }
    // Workouts hidden by the free tier
    val olderCount = data.workouts.size - visible.size
    // This holds the workout awaiting delete confirmation, and null means no dialog. It is
    // remembered without keys, so it survives recomposition of this list.
    var deletingWorkout by remember { mutableStateOf<CompletedWorkout?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("workoutHistory"),
        contentPadding = PaddingValues(start = Gb.screenPadding, end = Gb.screenPadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This tests the full stored list, not the visible one. For example, with 3 workouts that
        // are all outside the free window, visible is empty, so no headers or empty state appear,
        // and only the older card showing 3 is rendered.
        if (data.workouts.isEmpty()) {
            item {
                EmptyState(
                    icon = Icons.Outlined.Schedule,
                    title = stringResource(R.string.no_workouts_yet),
                    detail = stringResource(R.string.no_workouts_yet_detail),
                    modifier = Modifier.padding(top = 64.dp),
                    actionTitle = stringResource(R.string.log_past_workout),
                    action = onLogPast,
                )
            }
        }
        // LazyColumn rejects duplicate keys. The month header keys and the workout ids must
        // therefore each be unique across the whole list.
        byMonth.forEach { group ->
            stickyHeader(key = "month-${group.month}") {
                // The opaque background colour keeps rows that scroll beneath the pinned header
                // from showing through it.
                Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background) {
                    // The header reads as the month label, a separator, then the pluralised count
                    // of that month's workouts.
                    Text(
                        Dates.month(group.month) + " · " + pluralStringResource(R.plurals.n_workouts, group.workouts.size, group.workouts.size),
                        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // Opening navigates straight to the detail route. Deleting only marks the workout, so
            // the confirmation dialog below appears on the next composition.
            items(group.workouts, key = { it.id }) { workout ->
                HistoryRow(
                    model,
                    data,
                    workout,
                    onOpen = { nav.open(WorkoutDetailRoute(workout.id)) },
                    onDelete = { deletingWorkout = workout },
                )
            }
        }
        if (olderCount > 0) {
            item(key = "older") {
                GbCard(
                    modifier = Modifier.padding(top = 10.dp).testTag("olderWorkoutsPro"),
                    onClick = { model.requirePro(ProFeature.HISTORY) },
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.History, null, tint = accentText())
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(pluralStringResource(R.plurals.n_older_workouts, olderCount, olderCount), style = MaterialTheme.typography.titleMedium)
                            Text(stringResource(R.string.free_shows_last_x_months, 2L), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        ProBadge()
                    }
                }
            }
        }
    }
    // The dialog is composed outside the LazyColumn, so it does not scroll or get recycled with
    // the rows. Deletion is by id.
    deletingWorkout?.let { workout ->
        ConfirmDialog(
            title = stringResource(R.string.delete_this_workout),
            message = "${model.title(workout)} · ${Dates.relativeDay(workout.startedAt)}",
            confirm = stringResource(R.string.delete),
            onConfirm = { model.deleteWorkout(workout.id) },
            onDismiss = { deletingWorkout = null },
        )
    }
}

@Composable
internal fun HistoryRow(
    model: AppModel,
    data: StoredData,
    workout: CompletedWorkout,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // Despite its name, this flag controls whether the DropdownMenu below is expanded. A long
    // press opens it, and dismissing or choosing an item closes it.
    var showDeleteDialog by remember { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the semantics lambda.
    val deleteWorkoutLabel = stringResource(R.string.delete)
    Box {
        // clip comes before combinedClickable so the press indication is bounded by the card
        // shape.
        Surface(
            shape = Gb.cardShape,
            color = Gb.card(),
            modifier = Modifier
                .fillMaxWidth()
                .clip(Gb.cardShape)
                .combinedClickable(
                    onClickLabel = stringResource(R.string.open_workout),
                    onLongClickLabel = stringResource(R.string.more_options),
                    onLongClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        showDeleteDialog = true
                    },
                    onClick = onOpen,
                )
                .semantics {
                    // Accessibility users get delete as a custom action that calls onDelete
                    // directly without the menu. Returning true reports the action as handled.
                    customActions = listOf(CustomAccessibilityAction(deleteWorkoutLabel) { onDelete(); true })
                }
                .testTag("historyCard-${workout.name}"),
        ) {
            HistoryCard(model, data, workout)
        }
        // The menu sits in the same Box as the card, so it anchors to the row. Choosing Delete
        // closes the menu before handing off to onDelete.
        DropdownMenu(expanded = showDeleteDialog, onDismissRequest = { showDeleteDialog = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.delete)) },
                onClick = { showDeleteDialog = false; onDelete() },
                leadingIcon = { Icon(Icons.Default.Delete, null) },
            )
        }
    }
}

@Composable
fun HistoryCard(model: AppModel, data: StoredData, workout: CompletedWorkout) {
    val settings = data.settings
    val factor = settings.warmupFactor
    // The muscle breakdown is recomputed only when the workout or the warm-up factor changes.
    // settings.warmupFactor is read again here, which is the same value as factor.
    val muscles = remember(workout, factor) { model.muscles(workout, settings.warmupFactor) }
    // Volume is keyed only on the workout, so it does not depend on settings.
    val volume = remember(workout) { model.volume(workout) }
    Row(
        modifier = Modifier.padding(Gb.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This uses a fixed 76 by 78 dp box, so the text column takes all remaining width through
        // its weight.
        MuscleMap(muscles, settings.bodyGender, modifier = Modifier.size(76.dp, 78.dp), spacing = 2.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                model.title(workout),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle joins the relative day and the workout name on one ellipsised line, for
            // example "Yesterday · Push".
            Text(
                listOf(
                    Dates.relativeDay(workout.startedAt),
                    workout.name,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Column(modifier = Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The stored duration is converted to Long for the shared duration formatter.
                    CompactLabel(Icons.Outlined.Schedule, duration(workout.duration.toLong()))
                    // The heart-rate label appears only when the workout recorded an average.
                    // Otherwise the duration stands alone in this row.
                    workout.averageHeartRate?.let {
                        CompactLabel(Icons.Default.Favorite, stringResource(R.string.x_bpm, it), Gb.heart)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The volume label is omitted when the computed volume is zero or below. The
                    // set count is always shown, even when it is zero.
                    if (volume > 0) CompactLabel(Icons.Outlined.Scale, HistoryFormat.volume(volume, settings.weight.unit))
                    CompactLabel(Icons.Outlined.Layers, pluralStringResource(R.plurals.n_sets, workout.workingSetCount, workout.workingSetCount))
                }
            }
        }
    }
}
