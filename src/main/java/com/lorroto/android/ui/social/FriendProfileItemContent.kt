/*
 * Draws one row of a lazy list of workout snapshots as a SnapshotCard. It is a composable function
 * object, so the list can call it with an item scope and an index. Each call reads the snapshot at
 * that index and the current social state. It then builds remembered open and send callbacks and
 * passes them to the card.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lorroto.android.AppModel
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot

private class FriendProfileItemContent(
    private val items: List<WorkoutSnapshot>,
    private val model: AppModel,
    private val user: SocialUser,
    private val stateDelegate: State<SocialState>,
    private val social: SocialModel,
    private val openedDelegate: MutableState<Boolean>,
    private val workoutsDelegate: MutableState<*>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or this throws.
        val snapshot = items[index]
        val state = stateDelegate.value
        // Keyed on the snapshot alone, so the callback is rebuilt only when the snapshot at this
        // index changes.
        val onOpen = remember(snapshot) {
            FriendProfileOpenAction(
                snapshot = snapshot,
                opened = openedDelegate,
            )
        }
        // Rebuilt when the state holder, the social model or the snapshot changes;
        // workoutsDelegate is not a key.
        val onSend = remember(stateDelegate, social, snapshot) {
            FriendProfileSendAction(
                snapshot = snapshot,
                social = social,
                stateDelegate = stateDelegate,
                workoutsDelegate = workoutsDelegate,
            )
        }
        SnapshotCard(
            model,
            state,
            snapshot,
            user,
            onOpen,
            onSend,
        )
    }
}
