/*
 * Sets a reaction on the workout by id; this wrapper returns Unit, dropping any result.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.Reaction
import com.lorroto.core.social.SocialService

internal suspend fun SocialService.setReactionOk(reaction: Reaction, workoutId: String) {
    setReaction(reaction, workoutId)
}
