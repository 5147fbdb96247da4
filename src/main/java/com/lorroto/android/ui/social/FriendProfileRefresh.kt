/*
 * Reloads a friend's workouts for the profile page and keeps the refreshing flag raised around the
 * load.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot
import kotlinx.coroutines.CoroutineScope

/** 详情页刷新：置 [refreshing] 为 true，重新加载该好友的训练，再置回 false。 */
private suspend fun CoroutineScope.refreshFriendProfile(
    user: SocialUser,
    refreshing: MutableState<Boolean>,
    social: SocialModel,
    workouts: MutableState<List<WorkoutSnapshot>>,
    loaded: MutableState<Boolean>,
) {
    // Raised first so refreshing stays true for the whole call to friendProfileLoad.
    setFriendProfileRefreshing(refreshing, true)
    friendProfileLoad(
            social = social,
            workouts = workouts,
            loaded = loaded,
            user = user,
        )
    // Cleared only after friendProfileLoad has returned, so true and false always bracket one
    // load.
    setFriendProfileRefreshing(refreshing, false)
}
