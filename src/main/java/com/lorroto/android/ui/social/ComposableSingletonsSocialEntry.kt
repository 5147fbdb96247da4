/*
 * Holds one shared composable lambda that draws a close icon, created once with the object and
 * reused by every caller.
 */
package com.lorroto.android.ui.social

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

internal object ComposableSingletonsSocialEntry {
  /**
   * Labelled with the localized dismiss string for accessibility.
   */
  internal val dismissIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(R.string.dismiss),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}
