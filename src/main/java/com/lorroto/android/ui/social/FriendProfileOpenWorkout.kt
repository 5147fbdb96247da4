/*
 * Click callback for one workout on the friend profile page: the snapshot is fixed when the object
 * is built, and each click passes it with the opened state to setFriendProfileOpened.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import com.lorroto.core.social.WorkoutSnapshot

/** 详情页打开某次训练的点击回调。 */
private class FriendProfileOpenWorkout(
    private val workout: WorkoutSnapshot,
    private val opened: MutableState<WorkoutSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        setFriendProfileOpened(opened, workout)
    }
}
