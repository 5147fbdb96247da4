/*
 * Feed entry pairing an owner with a workout snapshot, identified by the snapshot's id.
 */
package com.lorroto.core.social

data class FeedItem(val owner: SocialUser, val snapshot: WorkoutSnapshot) { val id get() = snapshot.id }
