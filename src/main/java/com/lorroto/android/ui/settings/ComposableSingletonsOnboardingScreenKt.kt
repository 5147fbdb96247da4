/*
 * Holds onboarding button labels as RowScope lambdas stored once in an object, so callers reuse
 * the same instances.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.lorroto.android.R

/**
 * Composable singletons for OnboardingScreen.
 */
internal object ComposableSingletonsOnboardingScreenKt {
  /**
   * Shares its name and string with the import skipLabel, but is drawn muted in onSurfaceVariant
   * and semi-bold.
   */
  internal val skipLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.skip), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Keeps the default text color, unlike skipLabel.
   */
  internal val notNowLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.not_now), fontWeight = FontWeight.SemiBold)
  }
}
