package com.lorroto.android.ui.social

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Publishes and deletes shared workout snapshots, then refreshes the reactions. Always clears the
 * syncing flag and re-runs the sync when another one was requested meanwhile.
 */
private suspend fun SocialModel.syncSharedBody(
    workouts: List<CompletedWorkout>,
    state: SocialState,
    account: SocialAccount
) {
    try {
        // Host values and the published map are read before switching dispatchers, so the diff
        // works on one consistent snapshot.
        val library = host.library
        val warmupFactor = host.warmupFactor
        val current = published
        val (toPublish, toDelete) = withContext(compute) {
            computeSharedChanges(workouts, state, current, account, library, warmupFactor)
        }
        // Returning here still runs the finally block.
        if (toPublish.isEmpty() && toDelete.isEmpty()) return
        // Changes go to a copy, and the live map is replaced only after both loops, keeping each
        // call that succeeded even when others failed.
        val next = published.toMutableMap()
        withContext(io) { syncSharedPublish(toPublish, next, toDelete) }
        published = next
        prefs.setPublished(next)
        val reacted = withContext(io) { fetchReactions() }
        // A failed fetch leaves the shown reactions unchanged.
        if (reacted != null) mutableState.update { it.copy(published = reacted) }
    } finally {
        syncing = false
        if (syncAgain) {
            // Cleared before the rerun so a request arriving during it is recorded again.
            syncAgain = false
            syncShared()
        }
    }
}

private suspend fun SocialModel.syncSharedPublish(
    toPublish: List<Pair<WorkoutSnapshot, String>>,
    next: MutableMap<String, String>,
    toDelete: Set<String>
) {
    // Only successful calls change the published-id map; failures are retried on a later sync.
    for ((snapshot, performedAt) in toPublish) {
        runCatching { service.publish(snapshot) }
            .onSuccess { next[snapshot.id] = performedAt }
    }
    for (id in toDelete) {
        runCatching { service.deleteSnapshot(id) }
            .onSuccess { next.remove(id) }
    }
}

/** Current reactions to the caller's snapshots; null when the fetch failed (keep old). */
private suspend fun SocialModel.fetchReactions(): Map<String, List<SocialUser>>? =
    runCatching { service.myReactions() }.getOrNull()

private suspend fun SocialService.unblockUser(user: SocialUser) {
    unblock(user.id)
}

private suspend fun SocialService.fetchUser(username: String): SocialUser = user(username)
