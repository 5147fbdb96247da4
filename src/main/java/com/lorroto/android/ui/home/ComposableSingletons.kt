/*
 * Holds the home screen's fixed pieces of UI: button labels, icon slots and a list header item,
 * each stored as a composable lambda that captures no outside value. Most lambdas take a RowScope
 * receiver, some take none, and one takes LazyItemScope; each must go to a slot with the matching
 * receiver type. No state is shared, and each label is read through stringResource when it is
 * composed, so it follows the current locale.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.R

/**
 * Composable lambdas of the home screen that capture nothing, kept as single
 * instances so the same lambda object is reused on every composition.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletons {
    /**
     * The RowScope receiver lets this lambda go straight into a Row-scoped content slot such as a
     * Material 3 button's content.
     */
    val closeText: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.close)) }

    val updateText: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.app_update)) }

    /**
     * Has no receiver, so it fits a plain composable slot but not one that expects RowScope.
     */
    val reorderText: @Composable (() -> Unit) = { Text(stringResource(id = R.string.reorder)) }

    /**
     * The icon has a null content description because the label next to it carries the meaning;
     * the 16dp icon and 4dp spacer sit before that label.
     */
    val newRoutineContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(stringResource(id = R.string.new_))
    }

    /**
     * The inner Row fills the width it is given, so the icon stays at the start edge and the text
     * block takes the rest.
     */
    val startEmptyWorkoutContent: @Composable (RowScope.() -> Unit) = {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.PlayArrow, contentDescription = null)
            // Here weight(1f) belongs to the inner Row, so the column gets the width left after
            // the icon and the 12dp gap, and a long hint wraps instead of pushing out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(id = R.string.start_empty_workout),
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = stringResource(id = R.string.start_empty_workout_hint),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    val doneText: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.done)) }

    /**
     * The Box centers the 22dp icon in whatever size the slot gives it.
     */
    val startRoutineIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
        }
    }

    val whatsNewText: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.whats_new)) }

    /**
     * Lets HomeHeader be passed wherever a lazy list item's content lambda is expected.
     */
    val homeHeaderItem: @Composable (LazyItemScope.() -> Unit) = { HomeHeader() }

    /**
     * This icon has a content description because no text label sits next to it.
     */
    val routineOptionsIcon: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.MoreHoriz,
            contentDescription = stringResource(id = R.string.routine_options),
            modifier = Modifier.size(20.dp)
        )
    }

    val createText: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.create)) }

    val dismissIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(id = R.string.dismiss)
        )
    }
}
