package com.lorroto.android.ui

import com.lorroto.android.R

/**
 * Tab destinations. Each maps to a string resource for its label.
 */
enum class Tab(val title: Int) {
  /**
   * Each title holds a string resource ID, not literal text.
   */
  HOME(R.string.tab_home),
  HISTORY(R.string.tab_history),
  FEED(R.string.tab_feed),
  SETTINGS(R.string.tab_settings),
}
