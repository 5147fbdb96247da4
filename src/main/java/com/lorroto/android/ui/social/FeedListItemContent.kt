/*
 * Renders one feed entry in a lazy list, aligned to the end when its owner id matches the state's
 * profile id and to the start otherwise, with a header above a snapshot card. Opening the card
 * stores the item in the shared opened state, and reactions go to the social model under the
 * item's id.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.core.social.FeedItem

@Composable
internal fun LazyItemScope.FeedListItemContent(
    index: Int,
    items: List<FeedItem>,
    state: SocialState,
    social: SocialModel,
    model: AppModel,
    openedDelegate: MutableState<FeedItem?>,
) {
    // The index must be within items, or this lookup throws.
    val item = items[index]

    // Own posts are aligned to the end, others to the start.
    val isOwnItem = item.owner.id == state.profile?.id
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isOwnItem) Alignment.TopEnd else Alignment.TopStart,
    ) {
        // At 85% width, the column leaves a gap on the side opposite its alignment.
        Column(
            modifier = Modifier.fillMaxWidth(0.85f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = if (isOwnItem) Alignment.End else Alignment.Start,
        ) {
            FeedItemHeader(item.owner, isOwnItem = isOwnItem, snapshot = item.snapshot)
            SnapshotCard(
                model = model,
                state = state,
                snapshot = item.snapshot,
                owner = item.owner,
                onOpen = { openedDelegate.value = item },
                social = { reaction -> social.react(item.id, reaction) },
            )
        }
    }

    // Reaching the last item loads the next page of the feed.
    if (index == state.feed.lastIndex) {
        // Keyed on the item id, so the load starts once per distinct last item; after a page
        // arrives, a new last item triggers the next load.
        LaunchedEffect(item.id) { social.loadMoreFeed() }
    }
}
