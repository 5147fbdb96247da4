/*
 * Simulates the social backend entirely in memory, with every stateful call running under one
 * shared lock and most of them first requiring a signed-in profile through me(). Users,
 * friendships, requests, blocks, published workouts, reactions and an activity log live in plain
 * maps and lists owned by this instance. Nothing runs in the background: reads such as friends,
 * requests, feed, myReactions and activity call tick() first, which applies any acceptances and
 * reactions whose due time under the injected clock has passed. The first successful code
 * verification creates the account and seeds demo data once, and deleteAccount clears everything
 * so the next sign-in reseeds.
 */
package com.lorroto.core.social

import com.lorroto.core.Exercise
import com.lorroto.core.Routine
import com.lorroto.core.RoutineTemplates
import com.lorroto.core.WorkoutSession
import com.lorroto.core.finished
import com.lorroto.core.fromRoutine
import com.lorroto.core.newUuid
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Offline, in-memory [SocialService] for demo mode.
 *
 * Sign-in is simulated in process: any email gets a challenge, and any 6-digit code
 * succeeds. [signOut] only clears the in-memory session.
 *
 * Requests to some demo users are accepted automatically, friends react to a newly
 * published workout after a short delay, and weekly rollups start on Monday in [zone].
 */
class MockSocialService(
    private val library: (String) -> Exercise?,
    private val now: () -> Instant = Instant::now,
    private val zone: ZoneId = ZoneId.systemDefault(),
) : SocialService {

    override val isDemo: Boolean get() = true

    /**
     * Single monitor for all mutable state below; each override wraps its whole body in
     * synchronized(lock), so private helpers assume the lock is already held.
     */
    private val lock = Any()

    /**
     * Kept apart from account so that signOut hides the account without discarding it, and a later
     * verification reuses the same userId, profile and seeded data.
     */
    private var signedIn: Boolean = false
    private var account: SocialAccount? = null
    /**
     * Set by startEmailSignIn, required by resendEmailCode and verifyEmailCode, and cleared only
     * after a successful verification.
     */
    private var pendingEmail: String? = null

    private val users = mutableMapOf<UserId, SocialUser>()
    private val friends = mutableSetOf<UserId>()
    private val incoming = mutableListOf<FriendRequest>()
    private val outgoing = mutableListOf<FriendRequest>()
    /**
     * Ids of seeded users whose pending outgoing requests tick() turns into friendships once
     * ACCEPT_DELAY has passed.
     */
    private val autoAccept = mutableSetOf<UserId>()
    private val blockedIds = mutableSetOf<UserId>()
    /**
     * Keyed by workout id and holding both my own and friends' workouts; ownerId is what later
     * calls use to tell them apart.
     */
    private val snapshots = mutableMapOf<String, WorkoutSnapshot>()
    /**
     * Time of the last nudge per friend, read by friendWeeks for both canNudge and nudgedToday.
     */
    private val nudgesSent = mutableMapOf<UserId, Instant>()
    private val activityLog = mutableListOf<SocialActivity>()
    private var notifications: NotificationSettings? = null
    /**
     * Reset only by deleteAccount, so signing out and back in does not reseed.
     */
    private var seeded = false

    private class Report(
        val userId: UserId,
        val workoutId: String?,
        val reason: ReportReason,
        val at: Instant,
    )

    /** Pending clock-driven reactions per workout. */
    private class ScheduledReaction(
        val workoutId: String,
        val from: UserId,
        val at: Instant,
        val reaction: Reaction,
    )

    /**
     * Filled by publish, drained by tick() once each entry's time has passed, and pruned by
     * deleteSnapshot.
     */
    private val scheduled = mutableListOf<ScheduledReaction>()
    /**
     * Stored reports are never read back except as a count.
     */
    private val reports = mutableListOf<Report>()

    /**
     * Exposed only as a size, which lets callers check that report() recorded something.
     */
    val reportCount: Int get() = synchronized(lock) { reports.size }

    override suspend fun currentAccount(): SocialAccount? = synchronized(lock) {
        if (signedIn) account else null
    }

    /**
     * No code is generated or sent; a new call replaces any earlier pending email, and
     * verification later accepts any six digits.
     */
    override suspend fun startEmailSignIn(email: String): EmailCodeChallenge = synchronized(lock) {
        pendingEmail = email
        EmailCodeChallenge(email, 6)
    }

    override suspend fun resendEmailCode(): EmailCodeChallenge = synchronized(lock) {
        val email = pendingEmail ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)
        EmailCodeChallenge(email, 6)
    }

    /**
     * For example "123456" succeeds while "12345" or "12a456" throw INVALID_CODE; on failure
     * pendingEmail stays set, so the user can retry without starting over.
     */
    override suspend fun verifyEmailCode(code: String): SocialAccount = synchronized(lock) {
        pendingEmail ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)
        if (code.length != 6 || !code.all(Char::isDigit)) {
            throw SocialErrorException(SocialError.INVALID_CODE)
        }
        pendingEmail = null
        signIn()
    }

    /**
     * Reuses an existing account, so signing out and back in keeps the same userId and profile;
     * seeding happens only on the first sign-in after creation or deletion.
     */
    private fun signIn(): SocialAccount {
        if (account == null) {
            account = SocialAccount(userId = newUuid(), profile = null, signedInAt = now())
        }
        signedIn = true
        if (!seeded) seed()
        return account!!
    }

    override suspend fun signOut() = synchronized(lock) { signedIn = false }

    /**
     * Clears every collection and the seeded flag, so the next verification creates a new userId
     * and seeds a fresh demo world.
     */
    override suspend fun deleteAccount() = synchronized(lock) {
        account = null
        signedIn = false
        users.clear(); friends.clear(); incoming.clear(); outgoing.clear()
        autoAccept.clear(); blockedIds.clear(); snapshots.clear()
        nudgesSent.clear(); activityLog.clear()
        scheduled.clear(); reports.clear(); notifications = null; seeded = false
    }

    override suspend fun isUsernameAvailable(username: String): Boolean = synchronized(lock) {
        available(username)
    }

    /**
     * Throws INVALID_USERNAME for a malformed name instead of returning false; the caller's own id
     * is excluded, so keeping one's current username counts as available.
     */
    private fun available(username: String): Boolean {
        val normalized = SocialRules.normalizedUsername(username)
        if (!SocialRules.isValidUsername(normalized)) {
            throw SocialErrorException(SocialError.INVALID_USERNAME)
        }
        return users.values.none { it.username == normalized && it.id != account?.userId }
    }

    override suspend fun updateProfile(
        username: String,
        displayName: String,
        avatar: ByteArray?,
        bodyGender: String?,
        keepAvatar: Boolean,
    ): SocialUser = synchronized(lock) {
        // Uses signedInAccount rather than me(), because me() throws while the profile is still
        // null; this is the call that creates the first profile.
        val acct = signedInAccount ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)
        val normalized = SocialRules.normalizedUsername(username)
        // available normalizes again and may throw INVALID_USERNAME before USERNAME_TAKEN is
        // considered.
        if (!available(normalized)) throw SocialErrorException(SocialError.USERNAME_TAKEN)

        val trimmedDisplay = displayName.trim()
        val profile = SocialUser(
            id = acct.userId,
            username = normalized,
            displayName = if (trimmedDisplay.isEmpty()) normalized else trimmedDisplay,
            avatar = avatar ?: if (keepAvatar) acct.profile?.avatar else null,
            // Without an explicit choice the existing preference is kept.
            bodyGender = bodyGender ?: acct.profile?.bodyGender,
        )
        // Both the account and the users map are updated so that find, available and feed see the
        // same profile.
        val updated = acct.copy(profile = profile)
        account = updated
        users[profile.id] = profile
        profile
    }

    private val signedInAccount get() = if (signedIn) account else null

    /**
     * Needs both a signed-in state and a saved profile; callers invoke it first purely as a guard.
     */
    private fun me(): SocialUser = signedInAccount?.profile
        ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)

    override suspend fun friends(): List<FriendWeek> = synchronized(lock) { friendWeeks() }

    private fun friendWeeks(): List<FriendWeek> {
        me()
        tick()
        val instant = now()
        // The week runs from Monday 00:00 in zone up to, but not including, the next Monday; a
        // Wednesday 15:00 maps to that week's Monday, and a Monday 00:00 maps to itself.
        val weekStart = instant.atZone(zone).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(zone)
        val weekEnd = weekStart.plusWeeks(1)

        // Blocked friends and ids missing from users are skipped; sorting by lastWorkoutAt
        // descending places friends with no workouts last.
        return (friends - blockedIds)
            .mapNotNull { id ->
                val user = users[id] ?: return@mapNotNull null
                val mine = snapshots.values.filter { it.ownerId == id }
                val thisWeek = mine.filter {
                    val date = it.startedAt.atZone(zone)
                    !date.isBefore(weekStart) && date.isBefore(weekEnd)
                }
                FriendWeek(
                    user = user,
                    workoutsThisWeek = thisWeek.size,
                    minutesThisWeek = (thisWeek.sumOf { it.duration } / 60.0).toInt(),
                    lastWorkoutAt = mine.maxOfOrNull { it.endedAt },
                    canNudge = SocialRules.canNudge(mine.maxOfOrNull { it.endedAt }, nudgesSent[id], instant, zone),
                    nudgedToday = nudgesSent[id]?.atZone(zone)?.toLocalDate() ==
                        instant.atZone(zone).toLocalDate(),
                )
            }
            .sortedByDescending { it.lastWorkoutAt }
    }

    override suspend fun requests(): FriendRequests = synchronized(lock) {
        me()
        // Running tick() first removes requests that auto-accepting users have already accepted.
        tick()
        FriendRequests(
            incoming = incoming.filter { it.from.id !in blockedIds },
            outgoing = outgoing.filter { it.to.id !in blockedIds },
        )
    }

    override suspend fun user(username: String): SocialUser = synchronized(lock) { find(username) }

    /**
     * The self check runs before lookup, and blocked users are reported as USER_NOT_FOUND rather
     * than as blocked.
     */
    private fun find(username: String): SocialUser {
        val me = me()
        val normalized = SocialRules.normalizedUsername(username)
        if (normalized == me.username) throw SocialErrorException(SocialError.CANNOT_ADD_YOURSELF)
        return users.values.firstOrNull { it.username == normalized && it.id !in blockedIds }
            ?: throw SocialErrorException(SocialError.USER_NOT_FOUND)
    }

    /**
     * Checks run in order: self or unknown user, already friends, already requested; the first
     * failing check decides the error.
     */
    override suspend fun sendRequest(username: String) = synchronized(lock) {
        val me = me()
        val target = find(username)
        if (target.id in friends) throw SocialErrorException(SocialError.ALREADY_FRIENDS)
        if (outgoing.any { it.to.id == target.id }) throw SocialErrorException(SocialError.REQUEST_PENDING)

        // If the target already sent me a request, sending one back accepts theirs instead of
        // creating a second, opposite request.
        val existing = incoming.firstOrNull { it.from.id == target.id }
        if (existing != null) {
            accept(existing.id, true)
            return@synchronized
        }
        outgoing += FriendRequest(id = newUuid(), from = me, to = target, createdAt = now())
    }

    override suspend fun respond(requestId: String, accept: Boolean) = synchronized(lock) {
        accept(requestId, accept)
    }

    /**
     * An unknown request id is ignored silently; declining just removes the request without
     * recording anything.
     */
    private fun accept(requestId: String, accept: Boolean) {
        me()
        val request = incoming.firstOrNull { it.id == requestId } ?: return
        incoming.removeAll { it.id == requestId }
        if (accept) friends += request.from.id
    }

    override suspend fun cancelRequest(requestId: String) = synchronized(lock) {
        me()
        outgoing.removeAll { it.id == requestId }
        Unit
    }

    override suspend fun removeFriend(userId: String) = synchronized(lock) {
        me()
        friends.remove(userId)
        Unit
    }

    override suspend fun blocked(): List<SocialUser> = synchronized(lock) {
        me()
        blockedIds.mapNotNull { users[it] }.sortedBy { it.username }
    }

    /**
     * Blocking also ends the friendship and drops pending requests in both directions; unblock
     * restores none of them.
     */
    override suspend fun block(userId: String) = synchronized(lock) {
        me()
        blockedIds += userId
        friends.remove(userId)
        incoming.removeAll { it.from.id == userId }
        outgoing.removeAll { it.to.id == userId }
        Unit
    }

    override suspend fun unblock(userId: String) = synchronized(lock) {
        me()
        blockedIds.remove(userId)
        Unit
    }

    override suspend fun report(userId: String, workoutId: String?, reason: ReportReason) = synchronized(lock) {
        me()
        reports += Report(userId, workoutId, reason, now())
    }

    /**
     * Owner is always forced to the caller, and republishing the same id keeps the reactions
     * already stored; isNew must be read before the map is written.
     */
    override suspend fun publish(snapshot: WorkoutSnapshot) = synchronized(lock) {
        val me = me()
        val isNew = snapshot.id !in snapshots
        snapshots[snapshot.id] = snapshot.copy(
            ownerId = me.id,
            reactedBy = snapshots[snapshot.id]?.reactedBy.orEmpty(),
            reactions = snapshots[snapshot.id]?.reactions.orEmpty(),
        )

        if (isNew) {
            // A first publish schedules delayed reactions from friends.
            (friends - blockedIds).sorted().zip(REACTION_DELAYS).forEach { (friend, delay) ->
                scheduled += ScheduledReaction(
                    workoutId = snapshot.id,
                    from = friend,
                    at = now().plusSeconds(delay),
                    reaction = if (delay == REACTION_DELAYS.first()) Reaction.HIGH_FIVE else Reaction.FIRE,
                )
            }
        }
    }

    override suspend fun deleteSnapshot(id: String) = synchronized(lock) {
        me()
        snapshots.remove(id)
        // Dropping pending reactions here keeps tick() from scheduling work for a workout that no
        // longer exists.
        scheduled.removeAll { it.workoutId == id }
        Unit
    }

    override suspend fun workouts(of: UserId): List<WorkoutSnapshot> = synchronized(lock) {
        me()
        // A non-friend or blocked id yields an empty list rather than an error.
        if (of !in friends || of in blockedIds) return@synchronized emptyList()
        snapshots.values.filter { it.ownerId == of }.sortedByDescending { it.startedAt }
    }

    override suspend fun myReactions(): Map<String, List<SocialUser>> = synchronized(lock) {
        val me = me()
        tick()
        // Each of my workout ids maps to its reactors resolved through users, leaving out unknown
        // and blocked ids.
        snapshots.values.filter { it.ownerId == me.id }.associate { workout ->
            workout.id to workout.reactedBy
                .mapNotNull { id -> users[id] }
                .filter { it.id !in blockedIds }
        }
    }

    override suspend fun feed(before: Instant?): List<FeedItem> = synchronized(lock) {
        val me = me()
        tick()
        // Includes my own workouts; before is exclusive, so passing the oldest startedAt of one
        // page fetches the next.
        val authors = (friends - blockedIds) + me.id
        snapshots.values
            .filter { it.ownerId in authors && (before == null || it.startedAt < before) }
            .sortedByDescending { it.startedAt }
            .take(20)
            .mapNotNull { workout ->
                FeedItem(
                    owner = if (workout.ownerId == me.id) me else users[workout.ownerId] ?: return@mapNotNull null,
                    snapshot = workout.copy(reactedBy = workout.reactedBy.filterNot { it in blockedIds }),
                )
            }
    }

    override suspend fun setReaction(reaction: Reaction?, workoutId: String) = synchronized(lock) {
        val me = me()
        val workout = snapshots[workoutId] ?: return@synchronized
        // Missing workouts, my own workouts and workouts of non-friends are ignored without an
        // error.
        if (workout.ownerId == me.id || workout.ownerId !in friends) return@synchronized
        snapshots[workoutId] = workout.withReaction(reaction, me.id)
    }

    override suspend fun nudge(userId: UserId) = synchronized(lock) {
        me()
        // friendWeeks runs tick() and already leaves out blocked friends, so only a currently
        // listed friend whose canNudge is true can be nudged.
        val week = friendWeeks().firstOrNull { it.id == userId }
        if (week == null || !week.canNudge) {
            throw SocialErrorException(SocialError.CANNOT_NUDGE)
        }
        nudgesSent[userId] = now()
    }

    /**
     * Unlike updateProfile, a null gender here clears the stored preference.
     */
    override suspend fun setBodyGender(gender: String?): SocialUser = synchronized(lock) {
        val acct = signedInAccount
        val me = acct?.profile ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)
        val updated = me.copy(bodyGender = gender)
        account = acct.copy(profile = updated)
        users[updated.id] = updated
        updated
    }

    override suspend fun notificationSettings(): NotificationSettings = synchronized(lock) {
        me()
        // Defaults are returned until settings are first saved, and are not stored by this read.
        notifications ?: NotificationSettings()
    }

    override suspend fun setNotificationSettings(settings: NotificationSettings): NotificationSettings =
        synchronized(lock) {
            me()
            notifications = settings
            settings
        }

    override suspend fun activity(): List<SocialActivity> = synchronized(lock) {
        me()
        tick()
        activityLog
            .filter { it.from.id !in blockedIds }
            .sortedByDescending { it.createdAt }
    }

    /// MARK: - Time

    /**
     * Applies everything time would have done by now: auto-accept demo users' pending
     * requests and deliver due reactions.
     */
    private fun tick() {
        // One instant is used for every check in this pass, so all items are judged against the
        // same moment.
        val instant = now()

        // Iterates over a copy because matching requests are removed from outgoing inside the
        // loop.
        for (request in outgoing.toList()) {
            if (request.to.id !in autoAccept) continue
            // A request created at 10:00:00 is accepted by the first tick at or after 10:00:03;
            // the activity entry is stamped with the tick time, not the due time.
            if (request.createdAt.plusSeconds(ACCEPT_DELAY).isAfter(instant)) continue
            outgoing.removeAll { it.id == request.id }
            friends += request.to.id
            activityLog += SocialActivity(
                newUuid(), SocialActivity.Kind.FRIEND_ACCEPTED, request.to, null, instant,
            )
        }

        // An item due exactly at the current instant counts as due.
        val due = scheduled.filter { !it.at.isAfter(instant) }
        if (due.isNotEmpty()) {
            scheduled.removeAll { !it.at.isAfter(instant) }
            for (item in due) {
                val workout = snapshots[item.workoutId] ?: continue
                val friend = users[item.from] ?: continue
                // Reactions from someone no longer a friend, or who already reacted to this
                // workout, are discarded, since the item was already removed from scheduled.
                if (item.from !in friends || item.from in workout.reactedBy) continue
                snapshots[item.workoutId] = workout.withReaction(item.reaction, item.from)
                // Unlike acceptances, reaction entries carry the scheduled time, so activity
                // ordering reflects when the reaction was due.
                activityLog += SocialActivity(
                    newUuid(), SocialActivity.Kind.REACTION, friend, item.workoutId, item.at,
                )
            }
        }
    }

    /// MARK: - Demo seed

    private fun seed() {
        val instant = now()
        // Creates eight demo users: three become friends, one sends me an incoming request, three
        // accept requests automatically and one has no connection.
        val mert = seedPerson("mert", "Mert Yılmaz")
        val elif = seedPerson("elif.lifts", "Elif Kaya", bodyGender = "female")
        val can = seedPerson("candemir", "Can Demir")
        val zeynep = seedPerson("zeynep", "Zeynep Arslan", bodyGender = "female")
        for ((username, displayName, gender) in listOf(
            Triple("deniz", "Deniz Aydın", "male"),
            Triple("ayse.fit", "Ayşe Çelik", "female"),
            Triple("burak", "Burak Şahin", "male"),
        )) {
            autoAccept += seedPerson(username, displayName, gender).id
        }
        seedPerson("selin", "Selin Koç", bodyGender = "female")

        friends += listOf(mert.id, elif.id, can.id)
        // Indices 0 to 2 are used below, so at least three templates must exist.
        val starters = RoutineTemplates.all

        for ((author, index, hoursAgo) in listOf(
            Triple(mert, 0, 3.0),
            Triple(mert, 0, 50.0),
            Triple(mert, 1, 98.0),
            Triple(elif, 2, 122.0),
            Triple(elif, 0, 170.0),
            Triple(can, 1, 26.0),
            Triple(can, 2, 75.0),
        )) {
            val snapshot = fakeWorkout(
                starters[index], author.id,
                instant.minusSeconds((hoursAgo * 3600).toLong()),
            )
            snapshots[snapshot.id] = snapshot
        }

        // Inbox starts with one pending request and one nudge.
        val me = account?.userId
        if (me != null) {
            // A minimal profile holding only my id stands in as the request's recipient, since the
            // real profile may not exist yet.
            val myProfile = SocialUser(me, "", "")
            incoming.clear()
            // The seeded request is dated one hour ago and the seeded nudge ten minutes ago.
            incoming += FriendRequest(newUuid(), zeynep, myProfile, instant.minusSeconds(3600))
            activityLog.clear()
            activityLog += SocialActivity(
                newUuid(), SocialActivity.Kind.NUDGE, mert, null, instant.minusSeconds(600),
            )
        }

        seeded = true
    }

    private fun seedPerson(username: String, displayName: String, bodyGender: String = "male"): SocialUser {
        val user = SocialUser(newUuid(), username, displayName, bodyGender = bodyGender)
        users[user.id] = user
        return user
    }

    /**
     * Marks each set complete 140 seconds after the previous one and ends 60 seconds after the
     * last, so three sets give completions at +140, +280 and +420 seconds and an end at +480.
     */
    private fun fakeWorkout(routine: Routine, ownerId: UserId, start: Instant): WorkoutSnapshot {
        val session = WorkoutSession.fromRoutine(routine, start)
        var cursor = start
        val blocks = session.blocks.map { block ->
            block.copy(exercises = block.exercises.map { exercise ->
                exercise.copy(sets = exercise.sets.map { set ->
                    cursor = cursor.plusSeconds(140)
                    set.copy(completedAt = cursor)
                })
            })
        }
        val filled = session.copy(blocks = blocks)
        val end = cursor.plusSeconds(60)
        return WorkoutSnapshot.make(filled.finished(end), ownerId, library, false)
    }

    companion object {
        /** Seconds after which an auto-accepting demo user accepts a request. */
        const val ACCEPT_DELAY: Long = 3

        /** Seconds after a publish at which the two demo friends react. */
        val REACTION_DELAYS: List<Long> = listOf(4, 9)
    }
}
