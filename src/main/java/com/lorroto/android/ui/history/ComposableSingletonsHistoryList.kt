/*
 * Delete text and icon for the history list, both drawn in MaterialTheme's error color read at
 * composition.
 */
package com.lorroto.android.ui.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

internal val HistoryListDeleteTextLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
}

/**
 * contentDescription is null, so accessibility services skip the icon and announce nothing for it.
 */
internal val HistoryListDeleteIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}
