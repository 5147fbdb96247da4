/*
 * Handles a picked reaction by launching a setReaction call, with the reaction and this item's id,
 * through the social model.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FeedItem
import com.lorroto.core.social.Reaction

private class ReactionSelectedAction(
    private val social: SocialModel,
    private val item: FeedItem,
) : (Reaction) -> Unit {
    override fun invoke(reaction: Reaction) {
        social.launch { setReaction(reaction, item.id) }
    }
}
