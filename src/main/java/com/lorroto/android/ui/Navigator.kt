package com.lorroto.android.ui

/**
 * How screens change tabs and routes.
 */
interface Navigator {
  /** Switches to [tab]. */
  fun select(tab: Tab, historySection: Int? = null, reset: Boolean = false)
  /** Pops the current route. */
  fun back()
  /** Pushes a route. */
  fun open(route: Any)
  /**
   * Takes no route or tab; the implementation decides the destination.
   */
  fun showWorkout()
}
