/*
 * Holds composable slot contents as top-level vals, so each is one lambda instance shared by every
 * picker that passes it, rather than a new lambda per call site.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
internal val sameMuscleAlternatives: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.same_muscle_alternatives),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
internal val addCircleIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AddCircleOutline,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

internal val createCustomExerciseText: @Composable () -> Unit = {
    Text(stringResource(R.string.create_custom_exercise), color = MaterialTheme.colorScheme.primary)
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, as with doneText and
 * createText.
 */
internal val cancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

internal val doneText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.done)) }

/**
 * The contentDescription lets screen readers announce the selected state, which the check mark
 * alone only shows visually.
 */
internal val selectedCheckIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Check, contentDescription = stringResource(R.string.selected), tint = MaterialTheme.colorScheme.primary)
}

internal val createText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create)) }

internal val nameText: @Composable () -> Unit = { Text(stringResource(R.string.name)) }

/**
 * Same content as selectedCheckIcon, but kept as a separate lambda instance.
 */
internal val selectedCheckIconInList: @Composable () -> Unit = {
    Icon(Icons.Default.Check, contentDescription = stringResource(R.string.selected), tint = MaterialTheme.colorScheme.primary)
}
