/*
 * Holds shared home-component pieces as top-level composable lambdas: an empty row slot, a
 * clear-search icon and a clear button label, each reused rather than rebuilt.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

// Row content that draws nothing.
internal val emptyRowContent: @Composable RowScope.() -> Unit = {
}

/**
 * The localized description gives the icon-only clear control an accessible label.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.clear_search)
    )
}

/**
 * The RowScope receiver fits button content slots.
 */
internal val clearButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.clear))
}
