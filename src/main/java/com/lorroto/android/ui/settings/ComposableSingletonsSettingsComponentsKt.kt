/*
 * Keeps composable lambdas as single shared values, so callers reuse the same instances: a
 * back-arrow icon and row-scoped OK and Cancel labels that read their text from string resources
 * during composition.
 */
@file:Suppress("unused")

package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

internal object ComposableSingletonsSettingsComponentsKt {
  /**
   * The localized content description names the arrow for screen readers, and the auto-mirrored
   * icon flips in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.back))
  }

  /**
   * The RowScope receiver lets this fill any slot typed as row content.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = {
    val label = stringResource(id = R.string.ok)
    Text(text = label)
  }

  // Empty row content.
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    val label = stringResource(id = R.string.cancel)
    Text(text = label)
  }
}
