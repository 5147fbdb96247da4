/*
 * Holds the exercise detail screen's fixed UI pieces as top-level composable lambdas, so callers
 * pass the same instances into slots instead of building new lambdas. Every label comes from
 * string resources, so it follows the device locale.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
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
 * The auto-mirrored arrow flips in right-to-left layouts, and the localized description lets
 * screen readers announce the button.
 */
internal val exerciseBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back)
    )
}

/**
 * The ColumnScope receiver means this lambda can only be passed to slots that run inside a column.
 */
internal val askAboutExerciseRow: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null description marks the icon as decorative, since the text beside it carries the
        // meaning.
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        // weight(1.0f) makes the text fill the width left over after the icon and the 10 dp gap,
        // so long labels wrap instead of pushing past the row.
        Text(
            stringResource(R.string.ask_about_exercise),
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.titleMedium
        )
    }
}

internal val notePlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.note_placeholder))
}

/**
 * The RowScope receiver matches Material3 button content slots.
 */
internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.save))
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

/**
 * With no content description, the check's meaning has to come from the control that hosts it.
 */
internal val checkIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Check, contentDescription = null)
}
