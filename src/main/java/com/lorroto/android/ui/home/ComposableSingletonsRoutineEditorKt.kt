/*
 * Holds the fixed composable lambdas used by the routine editor as fields of one object. Each
 * lambda is therefore created once, and the same instance is reused wherever it is passed as
 * button, menu, label or swipe content. None of them take parameters or hold state. Each draws a
 * localized string or an icon, and colors are read from the current MaterialTheme when it
 * composes. Those typed with a RowScope receiver fit slots that expect row content, such as button
 * content.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.R

internal object ComposableSingletonsRoutineEditorKt {
    @JvmField
    val saveText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save)) }

    @JvmField
    val routineNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.routine_name)) }

    /**
     * A null content description means screen readers skip this icon.
     */
    @JvmField
    val swapIcon: @Composable () -> Unit = { Icon(Icons.Default.SwapHoriz, null) }

    @JvmField
    val replaceExerciseText: @Composable () -> Unit = { Text(stringResource(R.string.replace_exercise)) }

    /**
     * The error color marks this menu action as destructive, and its icon below uses the same
     * tint.
     */
    @JvmField
    val removeFromSupersetText: @Composable () -> Unit = { Text(stringResource(R.string.remove_from_superset), color = MaterialTheme.colorScheme.error) }

    @JvmField
    val removeFromSupersetIcon: @Composable () -> Unit = { Icon(Icons.Default.RemoveCircleOutline, null, tint = MaterialTheme.colorScheme.error) }

    // Background shown behind a row while it is swiped away for deletion.
    @JvmField
    val swipeToDeleteBackground: @Composable RowScope.() -> Unit = {
        Box(
            Modifier.fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.errorContainer)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The Box's CenterEnd alignment places this icon at the trailing edge, 16dp in, on a
            // 10dp-rounded errorContainer fill that covers the whole row. onErrorContainer keeps
            // it legible on that fill.
            Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.onErrorContainer)
        }
    }

    /**
     * Unlike the other icons here, this check has a content description, so its selected state is
     * announced.
     */
    @JvmField
    val selectedCheckIcon: @Composable () -> Unit = { Icon(Icons.Default.Check, stringResource(R.string.selected), tint = MaterialTheme.colorScheme.primary) }

    @JvmField
    val deleteSetText: @Composable () -> Unit = { Text(stringResource(R.string.delete_set), color = MaterialTheme.colorScheme.error) }

    @JvmField
    val deleteSetIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }

    @JvmField
    val repRangeLabel: @Composable () -> Unit = { Text(stringResource(R.string.rep_range)) }

    @JvmField
    val doneText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.done)) }

    @JvmField
    val cancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
}
