package com.lorroto.android.ui

/**
 * Pure-pixel geometry for the launch animation.
 */
internal class SplashMetrics(height: Float, gymRatio: Float, bRatio: Float, illyRatio: Float) {
  val height: Float = height
  val gym: Float = height * gymRatio
  val b: Float = height * bRatio
  val illy: Float = height * illyRatio

  /** Gap used for the finished letter layout. */
  val bFinal: Float = (gym - illy) / 2

  /** Canvas tall enough for the b + (overshooting) illy stacked. */
  val canvas: Float = b + illy * 1.2f

  /** Where the gym mark sits so it is touching the b at [bCentre]. */
  fun gymTouching(bCentre: Float) = bCentre - (b + gym) / 2f

  /**
   * illy's vertical offset, dropping in from above. Starts clear above the b's
   * top (the 5% is the gap), ends nested.
   * progress: 0 = clear above, 1 = nested.
   */
  fun illyLeading(progress: Float): Float {
    // Bottom of illy sits 5% of b below zero; e.g. b=50, illy=30 gives start=-27.5.
    val start = b * 0.05f - illy
    // Linear blend from start to b; progress is not clamped, so values past 1 overshoot.
    return start + (b - start) * progress
  }
}
