/*
 * Shared Compose building blocks for workout screens: a clock state that ticks while the screen is
 * visible, a status badge, and a row that summarizes one planned session block. PlanRow lays out
 * the block's image, exercise names and set count, then hands the caller-supplied status to
 * StatusChip. The status is not derived from the block here, so it can differ from the block's own
 * completion flag.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.ChipStyle
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.android.ui.common.InfoChip
import com.lorroto.core.BlockStatus
import com.lorroto.core.SessionBlock
import java.time.Instant
import kotlinx.coroutines.delay

/** The per-second "now" clock, sampled only while the screen is visible (no background work). */
@Composable
fun rememberNow(periodMs: Long = 1_000L): State<Instant> {
    // remember keeps one state object across recompositions, so every tick reaches the same
    // readers; the initial Instant.now() gives a usable value before the effect first runs.
    val now = remember { mutableStateOf(Instant.now()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on lifecycle and periodMs cancels and restarts the loop when either changes.
    LaunchedEffect(lifecycle, periodMs) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and relaunches
        // it on return, so the first pass after resuming sets a fresh time at once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Delay runs after each update, so with the default 1000 ms the value refreshes about
            // once a second and is not aligned to wall-clock second boundaries.
            while (true) { now.value = Instant.now(); delay(periodMs) }
        }
    }
    // Returning the State rather than its value lets only readers of .value recompose on each
    // tick.
    return now
}

/** Chip showing the status of a session block. */
@Composable
fun StatusChip(status: BlockStatus) {
    // NotStarted passes no style, so it gets InfoChip's default.
    when (status) {
        BlockStatus.Completed -> InfoChip(stringResource(R.string.done), icon = Icons.Default.Check, style = ChipStyle.ACCENT)
        is BlockStatus.Partial -> InfoChip(stringResource(R.string.partial_x_x, status.done, status.total), style = ChipStyle.WARNING)
        BlockStatus.Skipped -> InfoChip(stringResource(R.string.skipped), style = ChipStyle.ERROR)
        is BlockStatus.Current -> InfoChip(stringResource(R.string.now), style = ChipStyle.ACCENT)
        BlockStatus.NotStarted -> InfoChip(stringResource(R.string.not_started))
    }
}

/** Row for a planned block: image of its first exercise, exercise names, set progress and status. */
@Composable
fun PlanRow(model: AppModel, block: SessionBlock, status: BlockStatus, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Requires at least one exercise; an empty list makes this index throw.
        ExerciseImage(model, block.exercises[0].exerciseId, size = 42.dp, cornerRadius = 10.dp)
        // Alpha 0.5 for completed blocks, applied only to the name and count text, not to the
        // image or the chip.
        val dim = if (block.isCompleted) 0.5f else 1f
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (e in block.exercises) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (block.isSuperset) Icon(Icons.Default.Link, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(model.name(e.exerciseId), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = dim))
                }
            }
            // totalCount picks the plural form, and completedCount and totalCount fill the text,
            // e.g. 2 of 3 sets.
            Text(
                pluralStringResource(R.plurals.x_of_x_sets, block.totalCount, block.completedCount, block.totalCount),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = dim),
            )
        }
        StatusChip(status)
    }
}
