/*
 * Reaction callback for one workout on the friend profile page. The workout is fixed when the
 * object is built, and only the Reaction changes from call to call.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorroto.core.social.Reaction
import com.lorroto.core.social.WorkoutSnapshot

/** 详情页对某次训练做出反应的回调。 */
private class FriendProfileReactAction(
    private val workout: WorkoutSnapshot,
    private val social: SocialModel,
    private val state: State<SocialState>,
    private val workouts: MutableState<List<WorkoutSnapshot>>,
) : (Reaction) -> Unit {
    override fun invoke(r: Reaction) {
        // Every call passes the same model and state holders along with this one workout.
        friendProfileReact(social, state, workouts, workout, r)
    }
}
