package com.lorroto.android.ui.social

import com.lorroto.core.Exercise
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.WorkoutSnapshot
import com.lorroto.core.social.publishDigest

/** Build the snapshots to (re)publish for the shared workouts whose fingerprint changed, plus the
 *  ids of known workouts that are no longer shared (to remove). Fingerprints are computed from the
 *  snapshot, so an unchanged workout is skipped. */
internal fun syncShared(
    workouts: List<CompletedWorkout>, state: SocialState, known: Map<String, String>,
    account: SocialAccount, library: (String) -> Exercise?, warmup: Double,
): Pair<List<Pair<WorkoutSnapshot, String>>, Set<String>> {
    val shared = workouts.filter(state::isShared)
    // If two workouts share an id, the last one's snapshot wins.
    val snapshots = shared.associate {
        it.id to WorkoutSnapshot.make(it, account.userId, library, state.hideWeights, warmup)
    }
    val digests = snapshots.mapValues { (_, snap) -> snap.publishDigest() }
    // A new id has no known digest, and null never equals a digest, so it is always published.
    val toUpsert = snapshots.filter { (id, _) -> known[id] != digests[id] }
        .map { (id, snap) -> snap to digests.getValue(id) }
    // For example, known {a, b} and shared {a} give stale {b}.
    val stale = known.keys - snapshots.keys
    return toUpsert to stale
}
