/*
 * Enumerates the progress measures, each paired with the string resource id used as its title.
 */
package com.lorroto.android.ui.home

import com.lorroto.android.R

internal enum class ProgressMetric(val title: Int) {
    ONE_REP_MAX(R.string.est_1rm),
    HEAVIEST(R.string.heaviest),
    VOLUME(R.string.volume),
    REPS(R.string.most_reps),
    DURATION(R.string.longest)
}
