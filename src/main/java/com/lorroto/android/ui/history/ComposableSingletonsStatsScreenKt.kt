/*
 * Holds the stats screen's fixed composable lambdas: three list items with a LazyItemScope
 * receiver, one RowScope label and plain icon and empty slots. Text comes from stringResource at
 * composition time, so it follows the current locale rather than being fixed when the object is
 * created.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.LocalPro
import com.lorroto.android.R
import com.lorroto.android.ui.common.EmptyState
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.android.ui.common.SectionHeader

/** Composable lambdas of the stats screen that capture nothing, created once and shared. */
internal object ComposableSingletonsStatsScreenKt {
  public val topExercisesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(stringResource(R.string.top_exercises))
  }

  public val noStatsEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
      Icons.Outlined.BarChart,
      stringResource(R.string.no_stats_yet),
      stringResource(R.string.no_stats_yet_detail),
      Modifier.padding(top = 48.dp),
    )
  }

  public val exercisesHeader: @Composable LazyItemScope.() -> Unit = {
    ListHeader(stringResource(R.string.exercises))
  }

  /**
   * LocalPro.current is read where the lambda is invoked, so the badge follows the Pro value
   * provided at that point in the tree.
   */
  public val reviewWithAiContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AutoAwesome, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.review_with_ai))
    // Non-Pro users see a badge next to the label.
    if (!LocalPro.current) {
      // The gap is added only with the badge, so Pro users get no trailing space after the label.
      Spacer(Modifier.width(8.dp))
      ProBadge()
    }
  }

  /**
   * The back icon carries the back string as its content description, so accessibility services
   * can announce it.
   */
  public val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
  }

  /**
   * Passing a null description marks the chevron as decorative for accessibility services.
   */
  public val chevronIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
  }

  /**
   * Both empty lambdas render nothing.
   */
  public val emptyContentA: @Composable () -> Unit = {}

  public val emptyContentB: @Composable () -> Unit = {}
}
