/*
 * Animates the pager to the page whose index is the given week count.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToWeek(
  pager: PagerState,
  weeks: Int,
) {
  pager.animateScrollToPage(weeks)
}
