/*
 * Click action that stores the feed item's snapshot and owner together in shared Compose state,
 * which marks that item as the opened one.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import com.lorroto.core.social.FeedItem
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot

private class OpenFeedItemAction(
    private val item: FeedItem,
    private val opened: MutableState<Pair<WorkoutSnapshot, SocialUser>?>,
) : () -> Unit {
    override fun invoke() {
        opened.value = item.snapshot to item.owner
    }
}
