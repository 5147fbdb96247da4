package com.lorroto.core.social

import java.time.Instant

/** The social-graph backend. */
interface SocialService {
    /** The cached session, if any. */
    val cachedAccount: SocialAccount? get() = null

    /** True for a demo service. */
    val isDemo: Boolean get() = false

    suspend fun currentAccount(): SocialAccount?

    suspend fun startEmailSignIn(email: String): EmailCodeChallenge
    suspend fun verifyEmailCode(code: String): SocialAccount
    suspend fun resendEmailCode(): EmailCodeChallenge
    suspend fun signOut()

    /** Whether `username` is free. */
    @Throws(SocialErrorException::class)
    suspend fun isUsernameAvailable(username: String): Boolean

    suspend fun updateProfile(
        username: String,
        displayName: String,
        avatar: ByteArray?,
        bodyGender: String? = null,
        keepAvatar: Boolean = false,
    ): SocialUser

    /** All friendships. */
    suspend fun friends(): List<FriendWeek>

    suspend fun requests(): FriendRequests
    suspend fun user(username: String): SocialUser?

    /** Sends `username` a friend request. */
    suspend fun sendRequest(username: String)

    suspend fun respond(requestId: String, accept: Boolean)
    suspend fun cancelRequest(requestId: String)

    suspend fun removeFriend(userId: String)
    suspend fun block(userId: String)
    suspend fun unblock(userId: String)

    /** Publishes this user's snapshot. */
    suspend fun publish(snapshot: WorkoutSnapshot)

    suspend fun deleteSnapshot(id: String)

    /** Sends a friend a nudge. */
    suspend fun nudge(userId: String)

    suspend fun setReaction(reaction: Reaction?, workoutId: String)
    suspend fun myReactions(): Map<String, List<SocialUser>>

    /** Files a report. */
    suspend fun report(userId: String, workoutId: String?, reason: ReportReason)

    /** The friends' feed items before `before`. */
    suspend fun feed(before: Instant? = null): List<FeedItem>

    suspend fun activity(): List<SocialActivity>

    suspend fun notificationSettings(): NotificationSettings
    suspend fun setNotificationSettings(settings: NotificationSettings): NotificationSettings

    suspend fun blocked(): List<SocialUser>

    suspend fun workouts(of: String): List<WorkoutSnapshot>

    /** Deletes the account. */
    suspend fun deleteAccount()

    /** Sets the body gender. */
    @Throws(SocialErrorException::class)
    suspend fun setBodyGender(gender: String?): SocialUser

    companion object {
        const val FEED_PAGE = 20
    }
}
