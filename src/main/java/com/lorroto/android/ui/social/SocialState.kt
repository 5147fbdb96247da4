/*
 * Holds everything the social screen shows as one immutable value and works out display facts from
 * it on each read. Sign-in and profile status come from the nullable account, while the unseen
 * list, the nudge and the badge count all filter activity against seenActivityUntil. Users are
 * looked up by id only among data already held here: the profile, then friends, then reactors.
 * Whether a workout is shared first needs a profile and shareWorkouts, then SocialRules sets the
 * default, which privateWorkouts or sharedExtras overrides per workout.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.social.FeedItem
import com.lorroto.core.social.FriendInvite
import com.lorroto.core.social.FriendRequests
import com.lorroto.core.social.FriendWeek
import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.SocialActivity
import com.lorroto.core.social.SocialRules
import com.lorroto.core.social.SocialUser

import java.time.Instant

/**
 * Everything the social UI renders, in one immutable snapshot.
 */
data class SocialState(
    val account: SocialAccount? = null,
    val friends: List<FriendWeek> = emptyList(),
    val requests: FriendRequests = FriendRequests(),
    val activity: List<SocialActivity> = emptyList(),
    val reactions: Map<String, List<SocialUser>> = emptyMap(),
    val blocked: List<SocialUser> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val feedComplete: Boolean = false,
    val loadingFeed: Boolean = false,
    val lastError: String? = null,
    val shareWorkouts: Boolean = true,
    val hideWeights: Boolean = false,
    val privateWorkouts: Set<String> = emptySet(),
    val sharedExtras: Set<String> = emptySet(),
    val seenActivityUntil: Instant = Instant.EPOCH,
    val pendingInvite: String? = null,
    val isDemo: Boolean = false,
    val ready: Boolean = false,
) {
    val profile: SocialUser? get() = account?.profile
    val isSignedIn: Boolean get() = account != null
    /**
     * True only for a signed-in account that has no profile yet; a null account gives false.
     */
    val needsProfile: Boolean get() = account?.profile == null && account != null

    /** Activity created after [seenActivityUntil]. */
    val unseenActivity: List<SocialActivity>
        get() = activity.filter { it.createdAt.isAfter(seenActivityUntil) }

    /** The first unseen nudge, if any. */
    val pendingNudge: SocialActivity?
        get() = unseenActivity.firstOrNull { it.kind == SocialActivity.Kind.NUDGE }

    /** Incoming friend requests plus unseen activity. */
    val badgeCount: Int get() = requests.incoming.size + unseenActivity.size

    val canShare: Boolean get() = profile != null && shareWorkouts

    val inviteUrl: String? get() = profile?.let { FriendInvite.url(it.username) }

    /** Look up a user already present in this state. */
    fun knownUser(id: String): SocialUser? = when {
        // The profile is checked first, so your own id resolves even if you also appear among
        // reactors; an id found nowhere gives null.
        profile?.id == id -> profile
        else -> friends.firstOrNull { it.id == id }?.user
            ?: reactions.values.flatten().firstOrNull { it.id == id }
    }

    /** Reactor ids split into the users this state can name (you first) and
     *  how many it could not. */
    fun reactors(ids: List<String>): Pair<List<SocialUser>, Int> {
        val me = profile?.id
        // Ids with no known user are dropped, so for ids [you, friend, stranger] two users are
        // named and the unnamed count is 1; the stable sort keeps the others in id order.
        val named = ids.mapNotNull { knownUser(it) }
            .sortedWith(compareBy { if (it.id == me) 0 else 1 })
        return named to (ids.size - named.size)
    }

    fun isShared(workout: CompletedWorkout): Boolean {
        val account = account ?: return false
        if (account.profile == null || !shareWorkouts) return false
        // Workouts the rules share by default stay shared unless listed in privateWorkouts; any
        // others are shared only when listed in sharedExtras.
        return if (SocialRules.shouldShare(workout, account.signedInAt)) {
            workout.id !in privateWorkouts
        } else {
            workout.id in sharedExtras
        }
    }
}
