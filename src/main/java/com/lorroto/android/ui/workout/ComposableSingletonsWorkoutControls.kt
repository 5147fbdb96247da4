/*
 * Supplies fixed composable content for workout controls: a swap-icon label and icon for switching
 * exercise, and short minus and plus 15 s labels. Each val is built once on the object, so the
 * same lambda instance is passed on every recomposition.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

object WorkoutControlsSingletons {
    internal val switchLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SwapHoriz,
            contentDescription = null,
        )
        Spacer(Modifier.width(4.dp))
        Text(text = stringResource(id = R.string.switch_label))
    }

    /**
     * This icon has no text of its own, so it carries a content description that screen readers
     * announce.
     */
    internal val switchExerciseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SwapHoriz,
            contentDescription = stringResource(id = R.string.switch_exercise),
        )
    }

    /**
     * maxLines = 1 keeps the short label from wrapping in a narrow button; any text that does not
     * fit is cut off.
     */
    internal val minus15sLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.minus_15s),
            maxLines = 1,
        )
    }

    internal val plus15sLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.plus_15s),
            maxLines = 1,
        )
    }
}
