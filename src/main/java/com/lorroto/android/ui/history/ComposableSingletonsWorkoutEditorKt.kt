/*
 * Holds ready-made composable lambdas for a workout editor UI: icons, field labels, button
 * contents, dialog texts and list headers, each kept in its own field so callers pass the same
 * lambda instance into slot parameters instead of building a new one. Every lambda resolves its
 * text through stringResource at composition time, so the wording follows the active resources.
 * Fields typed with a RowScope receiver fit row-based slots such as button content, and those with
 * a LazyItemScope receiver are meant to be passed as lazy list item content.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

/**
 * The suppression covers the backticked object name, whose dollar sign breaks the usual Kotlin
 * naming rules.
 */
@Suppress("KotlinNameConvention")
internal object `ComposableSingletons$WorkoutEditorKt` {
    /**
     * The close icon is the only content in its slot, so it carries the cancel string as its
     * content description for accessibility.
     */
    internal var editorCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.cancel)
        )
    }

    /**
     * A RowScope receiver lets this lambda go straight into row-based slots such as button
     * content.
     */
    internal var saveText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save)
        )
    }

    internal var workoutNameLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.workout_name)
        )
    }

    internal var notesLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.notes)
        )
    }

    /**
     * The shorter and longer icons carry their own descriptions because no text sits next to them.
     */
    internal var shorterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = stringResource(R.string.shorter)
        )
    }

    internal var longerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.longer)
        )
    }

    /**
     * The icon's content description is null because the adjacent text already names the action,
     * so accessibility services read the label once. The 8 dp spacer separates icon and text.
     */
    internal var addExercisesContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircle,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(Dp(8.0F))
        )
        Text(
            text = stringResource(R.string.add_exercises)
        )
    }

    internal var copyFromRoutineOrWorkoutContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(Dp(8.0F))
        )
        Text(
            text = stringResource(R.string.copy_from_routine_or_workout)
        )
    }

    /**
     * Undescribed icon; it relies on replaceExerciseText being shown beside it in the same item.
     */
    internal var replaceExerciseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.SwapHoriz,
            contentDescription = null
        )
    }

    internal var replaceExerciseText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.replace_exercise)
        )
    }

    /**
     * The text and the icon below both use the theme's error color, so the remove action reads as
     * destructive.
     */
    internal var removeExerciseText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.remove_exercise),
            color = MaterialTheme.colorScheme.error
        )
    }

    internal var removeExerciseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * This icon is shrunk to 18 dp with a 6 dp gap, tighter than the 8 dp gap used by the other
     * icon-and-text contents above.
     */
    internal var addSetContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(Dp(18.0F))
        )
        Spacer(
            modifier = Modifier.width(Dp(6.0F))
        )
        Text(
            text = stringResource(R.string.add_set)
        )
    }

    /**
     * Renders nothing, for a slot that demands a composable but should stay visually empty.
     */
    internal var emptyContent: @Composable () -> Unit = {
        Unit
    }

    /**
     * Shows the same ok string as timeOkText; they are kept in separate fields.
     */
    internal var okText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ok)
        )
    }

    internal var discardCancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    internal var timeTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.time)
        )
    }

    internal var timeOkText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ok)
        )
    }

    internal var timeCancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    internal var copyFromTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.copy_from)
        )
    }

    /**
     * Same icon and description as editorCloseIcon, held in its own field for the copy picker.
     */
    internal var copyPickerCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.cancel)
        )
    }

    /**
     * LazyItemScope receiver lets this be passed directly as item content of a lazy list, as are
     * the two fields below.
     */
    internal var routinesHeader: @Composable LazyItemScope.() -> Unit = {
        ListHeader(
            title = stringResource(R.string.routines)
        )
    }

    internal var previousWorkoutsHeader: @Composable LazyItemScope.() -> Unit = {
        ListHeader(
            title = stringResource(R.string.previous_workouts)
        )
    }

    /**
     * Padding is 16 dp horizontally and 12 dp vertically, and the muted onSurfaceVariant color
     * sets the empty-list message apart from real entries.
     */
    internal var noWorkoutsYetItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_workouts_yet),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
