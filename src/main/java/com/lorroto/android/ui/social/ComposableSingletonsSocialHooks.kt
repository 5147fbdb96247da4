/*
 * Holds five shared composable lambdas, each created once with the object: two group icons, a
 * localized friends label and two identical chevrons.
 */
package com.lorroto.android.ui.social

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

internal object ComposableSingletonsSocialHooks {
  /**
   * A null description hides the icon from accessibility services.
   */
  internal val friendsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Group, null)
  }

  internal val friendsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.friends))
  }

  /**
   * Auto-mirrored, so it points left in right-to-left layouts.
   */
  internal val secondChevron: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
  }

  /**
   * Unlike friendsIcon, tinted with the theme's primary color.
   */
  internal val primaryFriendsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Group, null, tint = MaterialTheme.colorScheme.primary)
  }

  internal val firstChevron: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
  }
}
