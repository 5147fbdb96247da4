/*
 * Draws the action card for an active workout session. WorkoutControls wraps the card in a surface
 * and shows CurrentSetCard only when the session has blocks. CurrentSetCard builds a label, a
 * title and a detail line from the session phase, the current exercise and set, and the suggested
 * block. It then picks one action row: timer buttons outside lifting, lifting actions when a
 * current set exists, a switch/continue pair when a block is suggested, or a single finish/choose
 * button. TimerRing reads a clock value on each recomposition and draws the time left as an arc;
 * every click is passed to model-level functions.
 */
package com.lorroto.android.ui.workout

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BlockStatus
import com.lorroto.core.DurationFormat
import com.lorroto.core.LoadKind
import com.lorroto.core.SessionExercise
import com.lorroto.core.SessionSet
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutFormat
import com.lorroto.core.WorkoutPhase
import com.lorroto.core.WorkoutSession
import com.lorroto.core.currentExercise
import com.lorroto.core.currentSet
import com.lorroto.core.suggestedBlock
import com.lorroto.core.timerRingLength
import com.lorroto.core.isComplete
import com.lorroto.core.secondsBetween
import com.lorroto.core.status
import java.time.Instant

/**
 * Used both as the ring's box size and as the header row's minimum height, so the row keeps the
 * same height whether or not a ring is shown.
 */
private val RING = 84.dp
/**
 * Shared by every action button, including the square switch icon button, so buttons in the same
 * row line up.
 */
private val BUTTON_HEIGHT = 48.dp

/** The action card for the current workout session. */
@Composable
fun WorkoutControls(model: AppModel, data: StoredData, session: WorkoutSession, onFinish: () -> Unit) {
    Surface(
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // navigationBarsPadding keeps the buttons above the system navigation bar, and the extra
        // padding is added inside that inset.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // With no blocks the surface still draws, but it is empty apart from its padding.
            if (session.blocks.isNotEmpty()) {
                CurrentSetCard(model, data, session, onFinish)
            }
        }
    }
}

/**
 * Builds the card content. Every value is recomputed from the session on each recomposition, and
 * the card holds no state of its own.
 */
@Composable
private fun CurrentSetCard(model: AppModel, data: StoredData, session: WorkoutSession, onFinish: () -> Unit) {
    // Either of these may be null. The title, detail and action row use the current-set branch
    // only when both the exercise and the set are non-null.
    val ee = session.currentExercise
    val set = session.currentSet
    val suggested = session.suggestedBlock
    // All sets of all blocks, flattened. These counts are used only when there is no suggested
    // block.
    val allSets = session.blocks.flatMap { it.allSets }
    val accent = MaterialTheme.colorScheme.primary

    // Timing always shows the hold label. The other phases step down from the current set, to the
    // suggested block, to the final label. For example, Resting with no current set but a
    // suggested block gives the rest-up-next label.
    val label = when (session.phase) {
        is WorkoutPhase.Lifting ->
            if (set != null) stringResource(R.string.now_caps)
            else if (suggested != null) stringResource(R.string.up_next_caps)
            else stringResource(R.string.done_caps)
        is WorkoutPhase.Resting ->
            if (set != null) stringResource(R.string.rest_next_caps)
            else if (suggested != null) stringResource(R.string.rest_up_next_caps)
            else stringResource(R.string.rest_caps)
        is WorkoutPhase.Timing -> stringResource(R.string.hold_caps)
    }

    // The counts come from the suggested block when there is one, otherwise from the whole
    // session. For example, three blocks of four sets with ten completed and no suggestion give
    // done 10, total 12.
    val blockTotal = suggested?.totalCount ?: allSets.size
    val blockDone = suggested?.completedCount ?: allSets.count { it.isCompleted }
    // Without a current set, all exercise names of the suggested block are joined with " + ", so a
    // two-exercise block reads "A + B". With no suggestion either, the text depends on whether the
    // session is complete.
    val exerciseName = if (ee != null && set != null) {
        model.name(ee.exerciseId)
    } else {
        suggested?.exercises?.joinToString(" + ") { model.name(it.exerciseId) }
            ?: stringResource(
                if (session.isComplete) R.string.all_exercises_done
                else R.string.choose_next_exercise,
            )
    }
    // The detail line is the set title plus the actual values, formatted with the exercise, its
    // bar weight and the weight setting. Otherwise it is the done-of-total text, and blockTotal
    // selects the plural form.
    val detail = if (ee != null && set != null) {
        "${WorkoutFormat.setTitle(set, ee)} · ${
            WorkoutFormat.setValues(set.actual, model.exercise(ee.exerciseId), ee.barWeight, data.settings.weight)
        }"
    } else {
        pluralStringResource(R.plurals.x_of_x_sets, blockTotal, blockDone, blockTotal)
    }

    Column(
        modifier = Modifier.testTag("currentSetCard"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.heightIn(min = RING),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    color = accent,
                    fontWeight = FontWeight.Bold,
                )
                // The marquee runs only when system animators are enabled. With animations off,
                // the text is limited to one line and is not scrolled.
                Text(
                    exerciseName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = if (ValueAnimator.areAnimatorsEnabled()) Modifier.basicMarquee() else Modifier,
                )
                Text(
                    detail,
                    style = Gb.number(MaterialTheme.typography.bodyMedium),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // A ring is shown only in the Resting and Timing phases. Both pass their timer's end
            // instant.
            when (val phase = session.phase) {
                is WorkoutPhase.Resting -> TimerRing(session, label, phase.timer.endsAt)
                is WorkoutPhase.Timing -> TimerRing(session, label, phase.timer.endsAt)
                WorkoutPhase.Lifting -> Unit
            }
        }

        // The phase is checked first, so a rest or hold always shows timer buttons even when a
        // current set exists.
        if (session.phase != WorkoutPhase.Lifting) {
            TimerButtons(model, session)
        } else if (ee != null && set != null) {
            LiftingActions(model, session, ee, set)
        } else if (suggested != null) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Passes only the current block id.
                FilledTonalButton(
                    onClick = { requestSwitch(model, session.currentBlockId) },
                    modifier = Modifier
                        .height(BUTTON_HEIGHT)
                        .testTag("switchExercise"),
                ) {
                    Icon(Icons.Default.SwapVert, contentDescription = stringResource(R.string.switch_exercise))
                }
                // Passes the suggested block's id together with the current block id.
                Button(
                    onClick = { model.switchTo(suggested.id, session.currentBlockId) },
                    modifier = Modifier
                        .weight(1f)
                        .height(BUTTON_HEIGHT)
                        .testTag("continueSuggested"),
                ) {
                    // Only a block whose status is NotStarted gets the continue text. Any other
                    // status gets the go-back text.
                    Text(
                        if (session.status(suggested.id) == BlockStatus.NotStarted) stringResource(R.string.continue_) else stringResource(R.string.go_back_to_it),
                        maxLines = 1,
                    )
                }
            }
        } else {
            // The click handler is chosen at composition. A complete session calls onFinish
            // directly; otherwise it calls requestSwitch with the current block id.
            Button(
                onClick = if (session.isComplete) onFinish else {
                    { requestSwitch(model, session.currentBlockId) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(BUTTON_HEIGHT),
            ) {
                Text(
                    if (session.isComplete) stringResource(R.string.finish_workout) else stringResource(R.string.choose_next_exercise),
                )
            }
        }
    }
}

@Composable
private fun LiftingActions(model: AppModel, session: WorkoutSession, ee: SessionExercise, set: SessionSet) {
    // The exercise lookup may be null. In that case isTimed is false and the lifting (check-mark)
    // form is used.
    val exercise = model.exercise(ee.exerciseId)
    val isTimed = exercise?.loadKind == LoadKind.TIMED
    val title = if (isTimed) {
        // The duration falls back from the actual value, to the target value, to 60.0.
        val timedAction = set.actual.duration ?: set.target.duration ?: 60.0
        stringResource(
            R.string.start_timed_x,
            DurationFormat.short(timedAction),
        )
    } else {
        stringResource(R.string.done_x, WorkoutFormat.setTitle(set, ee))
    }
    // Screen readers hear this full title plus the exercise name instead of the short visible
    // Start/Done text.
    val accessibilityLabel = "$title, ${model.name(ee.exerciseId)}"
    // The switch button is disabled when the session has no suggested block.
    val canSwitch = session.suggestedBlock != null

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FilledTonalIconButton(
            onClick = { requestSwitch(model, session.currentBlockId) },
            enabled = canSwitch,
            modifier = Modifier
                .size(BUTTON_HEIGHT)
                .testTag("switchExercise"),
        ) {
            Icon(Icons.Default.SwapVert, contentDescription = stringResource(R.string.switch_exercise))
        }
        Button(
            onClick = { model.primaryAction(WorkoutController.primaryIntent(session)) },
            modifier = Modifier
                .weight(1f)
                .height(BUTTON_HEIGHT)
                .semantics(mergeDescendants = false) { contentDescription = accessibilityLabel }
                .testTag("primaryAction"),
        ) {
            // The icon has no description because the button's semantics already carry the full
            // label.
            Icon(if (isTimed) Icons.Default.PlayArrow else Icons.Default.Check, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(
                if (isTimed) stringResource(R.string.start) else stringResource(R.string.done),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
private fun TimerButtons(model: AppModel, session: WorkoutSession, modifier: Modifier = Modifier) {
    // The timer start may be null. Then Skip and both ±15 buttons do nothing, while Done in the
    // Timing phase still works.
    val timer = WorkoutController.timerStart(session)
    // This is only called when the phase is not Lifting, so false here means Timing. It switches
    // the click action, the label and the test tag.
    val isResting = session.phase is WorkoutPhase.Resting

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = {
                if (isResting) {
                    timer?.let { model.skipRest(it) }
                } else {
                    model.primaryAction(WorkoutController.primaryIntent(session))
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(BUTTON_HEIGHT)
                .testTag(if (isResting) "skipRest" else "finishTimed"),
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) {
            Text(
                if (isResting) stringResource(R.string.skip) else stringResource(R.string.done),
                maxLines = 1,
            )
        }
        // -15.0 and 15.0 are passed together with the timer start taken at composition.
        OutlinedButton(
            onClick = { timer?.let { model.adjustTimer(-15.0, it) } },
            modifier = Modifier.height(BUTTON_HEIGHT),
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) { Text("−15s", maxLines = 1, softWrap = false) }
        OutlinedButton(
            onClick = { timer?.let { model.adjustTimer(15.0, it) } },
            modifier = Modifier.height(BUTTON_HEIGHT),
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) { Text("+15s", maxLines = 1, softWrap = false) }
    }
}

@Composable
private fun TimerRing(session: WorkoutSession, label: String, endsAt: Instant) {
    // Reading now.value makes this composable recompose whenever rememberNow's state changes.
    val now = rememberNow(250L)
    // A null ring length falls back to 1.0, so progress becomes the remaining value clamped to
    // 0..1.
    val duration = session.timerRingLength ?: 1.0
    // Once endsAt has passed, remaining stays at 0 instead of going negative.
    val remaining = secondsBetween(now.value, endsAt).coerceAtLeast(0.0)
    // For example, a 90 ring length with 45 remaining gives 0.5, which the foreground arc draws as
    // a 180° sweep.
    val progress = (remaining / duration).coerceIn(0.0, 1.0)
    val accent = MaterialTheme.colorScheme.primary
    // The same text is used for the ring's content description, so screen readers hear the label
    // and the time left together.
    val description = stringResource(R.string.x_x_left, label, WorkoutFormat.duration(remaining))

    Box(
        modifier = Modifier
            .size(RING)
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        // The canvas is inset 3dp from the 84dp box, giving a 78dp drawing area.
        Canvas(Modifier.fillMaxSize().padding(3.dp)) {
            val stroke = 7.dp.toPx()
            // A stroke is drawn centred on its path. Offsetting by half the stroke and shrinking
            // the arc by the full stroke keeps the ring inside the canvas: a 7dp stroke gives a
            // 71dp arc at 3.5dp.
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // A full circle at 18% alpha serves as the track behind the progress arc.
            drawArc(
                color = accent.copy(alpha = 0.18f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(stroke),
            )
            // The arc starts at 12 o'clock (-90°) and sweeps clockwise in proportion to the time
            // left, so it shrinks as the timer runs down.
            drawArc(
                color = accent,
                startAngle = -90f,
                sweepAngle = (360.0 * progress).toFloat(),
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // Shows the same clamped remaining time as the description, so it stops at zero.
        Text(
            WorkoutFormat.duration(remaining),
            style = Gb.number(MaterialTheme.typography.titleLarge).copy(fontWeight = FontWeight.Black),
        )
    }
}
