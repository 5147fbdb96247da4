/*
 * Keeps the social screen's state and runs every server call of the social features on the io
 * dispatcher. All changes go through mutableState, and the UI sees them only through the read-only
 * state flow. Server actions pass through perform, which stores failures in lastError and returns
 * null, so callers treat null as failure. Friend actions call refresh, which reloads five lists in
 * parallel and then calls syncShared. syncShared uses the compute dispatcher to work out which
 * workouts to publish or delete, then uploads them, and the syncing and syncAgain flags merge
 * overlapping requests into one rerun.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.CompletedWorkout
import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import com.lorroto.android.AppText
import com.lorroto.android.R
import com.lorroto.core.Exercise
import com.lorroto.core.social.EmailCodeChallenge
import com.lorroto.core.social.FeedItem
import com.lorroto.core.social.FriendRequest
import com.lorroto.core.social.FriendRequests
import com.lorroto.core.social.FriendWeek
import com.lorroto.core.social.Reaction
import com.lorroto.core.social.ReportReason
import com.lorroto.core.social.SocialRules
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Publishes and deletes shared workout snapshots, then refreshes the reactions. Always clears the
 * syncing flag and re-runs the sync when another one was requested meanwhile.
 */
private suspend fun SocialModel.syncSharedBody(
    workouts: List<CompletedWorkout>,
    state: SocialState,
    account: SocialAccount
) {
    // syncShared has already set syncing to true before launching this, and only the finally below
    // clears it.
    try {
        // Host values are read here, before switching to compute, so the diff works on one
        // consistent set of inputs.
        val library = host.library
        val warmupFactor = host.warmupFactor
        // The published map is captured now, so the comparison runs against a fixed map even if
        // published is replaced meanwhile.
        val current = published
        val (toPublish, toDelete) = withContext(compute) {
            syncShared(workouts, state, current, account, library, warmupFactor)
        }
        // When nothing changed there is no network call and no reactions fetch, but the finally
        // still clears syncing and runs any pending rerun.
        if (toPublish.isEmpty() && toDelete.isEmpty()) return
        // Calls write into a copy, and the copy then replaces published in one step, so partly
        // failed batches still record their successes.
        val next = published.toMutableMap()
        withContext(io) { syncSharedPublish(toPublish, next, toDelete) }
        published = next
        prefs.published = next
        // A null result leaves the reactions already in state untouched.
        val reacted = withContext(io) { fetchReactions() }
        if (reacted != null) mutableState.update { it.copy(reactions = reacted) }
    } finally {
        syncing = false
        if (syncAgain) {
            syncAgain = false
            // The rerun is a fresh syncShared call that reads the current state again. It also
            // runs when the body above threw.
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
        // The value stored for each id is the performedAt string paired with that snapshot.
        runCatching { service.publish(snapshot) }
            .onSuccess { next[snapshot.id] = performedAt }
    }
    for (id in toDelete) {
        // A failed delete keeps the id in the map, so the next sync compares against it again.
        runCatching { service.deleteSnapshot(id) }
            .onSuccess { next.remove(id) }
    }
}

/**
 * Adapts the id-based unblock call to a SocialUser, so perform lambdas can pass a user as they do
 * for the other actions.
 */
private suspend fun SocialService.unblockUser(user: SocialUser) {
    unblock(user.id)
}

private suspend fun SocialService.fetchUser(username: String): SocialUser? = user(username)

/**
 * The scope owns every job started through launch. The io and compute dispatchers can be swapped
 * out, for example in tests.
 */
class SocialModel(
    internal val service: SocialService,
    internal val prefs: SocialPrefs,
    private val scope: CoroutineScope,
    internal val host: Host,
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    internal val compute: CoroutineDispatcher = Dispatchers.Default,
) {
    // Seeded from prefs so the saved toggles and the seen-activity mark show before any network
    // call. The lists start at the SocialState defaults.
    internal val mutableState = MutableStateFlow(
        SocialState(
            shareWorkouts = prefs.shareWorkouts,
            hideWeights = prefs.hideWeights,
            privateWorkouts = prefs.privateWorkouts,
            sharedExtras = prefs.sharedExtras,
            seenActivityUntil = prefs.seenActivityUntil,
            isDemo = service.isDemo,
        ),
    )
    val state: StateFlow<SocialState> = mutableState.asStateFlow()

    // Only ever set to true here, so every start call after the first returns at once.
    private var started = false
    /**
     * Published workout ids and their snapshot digests, as the server accepted them. It is kept in
     * step with prefs and passed to the change computation so each sync can compare against it.
     */
    internal var published: Map<String, String> = prefs.published
    // EPOCH makes the first poll check due, since now minus zero is at least any interval.
    private var lastRefresh = Instant.EPOCH
    internal var syncing = false
    internal var syncAgain = false

    interface Host {
        /**
         * Looks up an Exercise by a string key and returns null when none matches.
         */
        val library: (String) -> Exercise?
        val workouts: List<CompletedWorkout>?
        val bodyGender: String?
        val warmupFactor: Double
    }

    // Each access reads the latest value. Methods that need one consistent snapshot copy it into a
    // local first.
    private val current get() = mutableState.value

    fun launch(block: suspend SocialModel.() -> Unit): Job = scope.launch { block() }

    suspend fun start() {
        if (started) return
        started = true
        // Show the locally cached account first, then confirm it with the server.
        if (current.account == null) {
            // A failing cache read counts as no cached account. ready becomes true only when a
            // cached account exists.
            val cached = withContext(io) { runCatching { service.cachedAccount }.getOrNull() }
            // it.account ?: cached keeps an account that was set while the cache was being read.
            mutableState.update { it.copy(account = it.account ?: cached, ready = cached != null) }
        }
        // A failed request gives null just as a signed-out account does, so it also clears the
        // lists below.
        val account = withContext(io) { runCatching { service.currentAccount() }.getOrNull() }
        mutableState.update { it.copy(account = account, ready = true) }
        if (account == null) clearLists()
        // refresh returns at once when there is no profile.
        refresh()
    }

    suspend fun startEmailSignIn(email: String): EmailCodeChallenge? {
        return perform { it.startEmailSignIn(email) }
    }

    suspend fun resendEmailCode(): EmailCodeChallenge? {
        return perform { it.resendEmailCode() }
    }

    suspend fun verifyEmailCode(code: String) {
        // Null means perform failed and has already recorded lastError.
        val account = perform { it.verifyEmailCode(code) } ?: return
        mutableState.update { it.copy(account = account) }
        // Launched so that verification returns without waiting for the refresh and the uploads.
        launch {
            refresh()
            syncShared()
            syncBodyGender()
        }
    }

    suspend fun signOut() {
        // A failing server sign-out is ignored, and the local account and lists are cleared
        // anyway.
        withContext(io) { runCatching { service.signOut() } }
        mutableState.update { it.copy(account = null) }
        clearLists()
    }

    suspend fun deleteAccount(): Boolean {
        // On failure the account stays and false is returned.
        perform { it.deleteAccount() }
            ?: return false
        mutableState.update { it.copy(account = null) }
        // After deletion nothing counts as published, so a later account starts its sync from
        // scratch.
        published = emptyMap()
        prefs.published = emptyMap()
        clearLists()
        return true
    }

    // Null means the check itself failed, unlike false. This bypasses perform, so lastError is not
    // touched.
    suspend fun isUsernameAvailable(username: String): Boolean? = withContext(io) {
        runCatching { service.isUsernameAvailable(username) }.getOrNull()
    }

    suspend fun saveProfile(username: String, displayName: String, avatar: ByteArray?, keepAvatar: Boolean = false): Boolean {
        val bodyGender = host.bodyGender
        val user = perform { it.saveProfileUser(username, displayName, avatar, bodyGender, keepAvatar) }
            ?: return false
        // If the account was cleared meanwhile, account?.copy leaves it null.
        mutableState.update { it.copy(account = it.account?.copy(profile = user)) }
        refresh()
        return true
    }

    fun syncBodyGender() {
        val profile = current.profile ?: return
        val gender = host.bodyGender
        // The profile is pushed only when the host knows a gender and it differs, so a null gender
        // never overwrites the server value.
        if (gender != null && profile.bodyGender != gender) {
            launch { perform { it.setBodyGender(gender) }?.let { updated -> mutableState.update { s -> s.copy(account = s.account?.copy(profile = updated)) } } }
        }
    }

    fun clearError() = mutableState.update { it.copy(lastError = null) }

    suspend fun refresh() {
        // Without a profile nothing is fetched and lastRefresh stays unchanged.
        current.profile ?: return
        lastRefresh = Instant.now()
        // coroutineScope waits for all five requests. A failed one yields null, and the previous
        // list is kept for it.
        coroutineScope {
            val friends = async(io) { runCatching { service.friends() }.getOrNull() }
            val requests = async(io) { runCatching { service.requests() }.getOrNull() }
            val activity = async(io) { runCatching { service.activity() }.getOrNull() }
            val reactions = async(io) { runCatching { service.myReactions() }.getOrNull() }
            val blocked = async(io) { runCatching { service.blocked() }.getOrNull() }
            val friendsList = friends.await()
            val requestsList = requests.await()
            val activityList = activity.await()
            val reactionsMap = reactions.await()
            val blockedList = blocked.await()
            mutableState.update {
                it.copy(
                    friends = friendsList ?: it.friends,
                    requests = requestsList ?: it.requests,
                    activity = activityList ?: it.activity,
                    reactions = reactionsMap ?: it.reactions,
                    blocked = blockedList ?: it.blocked,
                )
            }
        }
        syncShared()
        syncBodyGender()
    }

    suspend fun poll(interval: Long = POLL_INTERVAL) {
        while (true) {
            // Example with interval 20000: after a manual refresh at t=15000, the wake at t=20000
            // sees 5000 elapsed and skips, and the wake at t=40000 sees 25000 and refreshes. The
            // loop ends only when its coroutine is cancelled.
            if (current.profile != null && Instant.now().toEpochMilli() - lastRefresh.toEpochMilli() >= interval) refresh()
            delay(interval)
        }
    }

    suspend fun user(username: String): SocialUser? = perform { it.fetchUser(username) }

    suspend fun sendRequest(username: String): Boolean {
        // The refresh runs whether or not the request succeeded.
        val found = perform { it.sendRequest(username) }
        val sent = found != null
        refresh()
        return sent
    }

    suspend fun respond(request: FriendRequest, accept: Boolean) {
        // The result is ignored, and failures show up only through lastError.
        perform { it.respondTo(request, accept) }
        refresh()
    }

    suspend fun cancel(request: FriendRequest) {
        perform { it.cancelFriendRequest(request) }
        refresh()
    }

    suspend fun removeFriend(user: SocialUser) {
        perform { it.removeFriendOf(user) }
        refresh()
    }

    suspend fun block(user: SocialUser) {
        perform { it.blockUser(user) }
        refresh()
    }

    suspend fun unblock(user: SocialUser) {
        perform { it.unblockUser(user) }
        refresh()
    }

    suspend fun report(user: SocialUser, workoutId: String? = null, reason: ReportReason): Boolean = perform { it.reportUser(user, workoutId, reason) } != null

    suspend fun workouts(of: SocialUser): List<WorkoutSnapshot>? = perform { workoutsOf(it, of) }

    suspend fun setReaction(reaction: Reaction?, workoutId: String): Boolean {
        // An optimistic update: the feed item changes before the server call. If the user has no
        // profile or the item is not in the feed, only the server call happens.
        val userId = current.profile?.id
        val oldSnapshot = current.feed.firstOrNull { it.id == workoutId }?.snapshot
        if (userId != null && oldSnapshot != null) replaceFeedSnapshot(workoutId) { it.withReaction(reaction, userId) }
        val updated = perform { it.setReaction(reaction, workoutId) }
        val succeeded = updated != null
        // On failure, the user's earlier reaction, read from the snapshot captured before the
        // change, is put back.
        if (!succeeded && userId != null && oldSnapshot != null) replaceFeedSnapshot(workoutId) {
            it.withReaction(oldSnapshot.reaction(userId), userId)
        }
        return succeeded
    }

    // Order is kept, and items with other ids are passed through unchanged.
    private fun replaceFeedSnapshot(id: String, change: (WorkoutSnapshot) -> WorkoutSnapshot) = mutableState.update { state ->
        state.copy(feed = state.feed.map { item -> if (item.id == id) item.copy(snapshot = change(item.snapshot)) else item })
    }

    suspend fun nudge(friend: FriendWeek): Boolean {
        val reminded = perform { it.nudgeFriend(friend) }
        val sent = reminded != null
        refresh()
        return sent
    }

    fun markActivitySeen() {
        // The first activity item's createdAt is taken as the newest. An empty list changes
        // nothing.
        val newest = current.activity.firstOrNull()?.createdAt ?: return
        // The mark only ever moves forward.
        if (newest.isAfter(current.seenActivityUntil)) {
            prefs.seenActivityUntil = newest
            mutableState.update { it.copy(seenActivityUntil = newest) }
        }
    }

    suspend fun refreshFeed() {
        if (!current.isSignedIn) return
        mutableState.update { it.copy(loadingFeed = true) }
        // The finally clears loadingFeed even when the call is cancelled.
        val feed = try {
            perform { it.feed() }
        } finally {
            mutableState.update { it.copy(loadingFeed = false) }
        }
        // A page shorter than 20 items means there is nothing more to load.
        if (feed != null) mutableState.update { it.copy(feed = feed, feedComplete = feed.size < 20) }
    }

    suspend fun loadMoreFeed() {
        val state = current
        // Stops overlapping page loads and any request after the last page.
        if (state.feedComplete || state.loadingFeed) return
        // The cursor is the startedAt of the last item's snapshot. With an empty feed nothing
        // loads, and refreshFeed has to fetch the first page.
        val oldest = state.feed.lastOrNull()?.snapshot?.startedAt ?: return
        mutableState.update { it.copy(loadingFeed = true) }
        val next = try {
            perform { it.feed(before = oldest) }
        } finally {
            mutableState.update { it.copy(loadingFeed = false) }
        }
        if (next != null) {
            mutableState.update {
                // Example: with known ids {a, b}, a page [b, c] appends only c. feedComplete
                // counts the whole page, duplicates included.
                val known = it.feed.map(FeedItem::id).toSet()
                it.copy(feed = it.feed + next.filter { item -> item.id !in known }, feedComplete = next.size < 20)
            }
        }
    }

    fun openInvite(username: String) {
        // Names that are invalid after normalising are ignored silently.
        val normalized = SocialRules.normalizedUsername(username)
        if (SocialRules.isValidUsername(normalized)) mutableState.update { it.copy(pendingInvite = normalized) }
    }

    fun clearInvite() = mutableState.update { it.copy(pendingInvite = null) }

    fun setShareWorkouts(on: Boolean) {
        prefs.shareWorkouts = on
        mutableState.update { it.copy(shareWorkouts = on) }
        syncShared()
    }

    fun setHideWeights(on: Boolean) {
        prefs.hideWeights = on
        mutableState.update { it.copy(hideWeights = on) }
        syncShared()
    }

    fun setShared(shared: Boolean, workoutId: String) {
        val account = current.account
        // Defaults to true when there is no account, when the host has no workouts, or when the
        // workout is not in them. Otherwise SocialRules.shouldShare decides from the workout and
        // the account's signedInAt.
        val backfilled = account?.let { acct -> host.workouts?.firstOrNull { it.id == workoutId }?.let { SocialRules.shouldShare(it, acct.signedInAt) } ?: true } ?: true
        // Workouts shared by default are toggled through the private set, the others through the extras.
        if (backfilled) {
            val next = if (shared) current.privateWorkouts - workoutId else current.privateWorkouts + workoutId
            prefs.privateWorkouts = next
            mutableState.update { it.copy(privateWorkouts = next) }
        } else {
            val next = if (shared) current.sharedExtras + workoutId else current.sharedExtras - workoutId
            prefs.sharedExtras = next
            mutableState.update { it.copy(sharedExtras = next) }
        }
        syncShared()
    }

    fun syncShared() {
        val state = current
        // Syncing needs an account that has a profile.
        val account = state.account ?: return
        account.profile ?: return
        // Any number of calls made during a running sync collapse into one rerun.
        if (syncing) {
            syncAgain = true
            return
        }
        // Returns before setting syncing, so no rerun is left pending.
        val workouts = host.workouts ?: return
        syncing = true
        // The state is captured before launch, so this upload reflects the settings at the time
        // of the call. The publish/delete pass keeps published in step and runs the pending rerun.
        launch { syncSharedBody(workouts, state, account) }
    }

    // Prefs and the published map are left alone.
    private fun clearLists() {
        mutableState.update {
            it.copy(
                friends = emptyList(),
                requests = FriendRequests(),
                activity = emptyList(),
                reactions = emptyMap(),
                blocked = emptyList(),
                feed = emptyList(),
                feedComplete = false,
            )
        }
    }

    private suspend fun <T> perform(work: suspend (SocialService) -> T): T? = try {
        // A success clears any earlier error.
        withContext(io) { work(service) }.also { mutableState.update { it.copy(lastError = null) } }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Falls back to a generic text when the exception has no message.
        mutableState.update { it.copy(lastError = error.message ?: AppText.string(R.string.something_went_wrong)) }
        null
    }

    companion object {
        /**
         * In milliseconds, and used as poll's default interval.
         */
        const val POLL_INTERVAL = 20_000L
    }
}
