package com.lorroto.android.ui.history

import androidx.annotation.StringRes
import com.lorroto.android.R

/** A summary metric of the week, with its title string resource. */
internal enum class WeekMetric(
    @StringRes val title: Int,
) {
    /**
     * title holds a string resource ID, not display text.
     */
    WORKOUTS(R.string.workouts),
    VOLUME(R.string.volume),
    TIME(R.string.time),
}
