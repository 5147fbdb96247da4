/*
 * Enumerates the Pro-gated features as constants that hold only Android string resource IDs, so
 * the text is looked up through resources.
 */
package com.lorroto.android

import androidx.annotation.StringRes

// Pro-gated features, each with a title and a detail string.
enum class ProFeature(@StringRes val title: Int, @StringRes val detail: Int) {
    /**
     * Declaration order sets each constant's ordinal and the order of values(), so reordering
     * changes both.
     */
    ROUTINES(R.string.pro_more_routines, R.string.pro_more_routines_detail),
    CUSTOM_EXERCISES(R.string.pro_more_custom_exercises, R.string.pro_more_custom_exercises_detail),
    HISTORY(R.string.pro_full_history, R.string.pro_full_history_detail),
    STATS(R.string.pro_longer_stats, R.string.pro_longer_stats_detail),
    APPEARANCE(R.string.pro_appearance, R.string.pro_appearance_detail),
    AI_COACH(R.string.pro_ai_coach, R.string.pro_ai_coach_detail)
}
