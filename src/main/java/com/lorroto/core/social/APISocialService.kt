/*
 * Implements the social features (account session, profile, friends, blocks, reports, workouts,
 * reactions, feed, activity and notification settings) as JSON calls to an HTTP API. Every public
 * method builds a path, optional query and JSON body, then goes through send (which ignores the
 * response body) or request (which decodes it), and both rely on data and perform. data adds the
 * query string, retries a 401 once with a forced token refresh, and turns non-2xx replies into
 * ApiException. perform runs one blocking HttpURLConnection exchange and turns I/O failures into
 * SocialException. The latest profile and the hash of the last uploaded avatar are kept in memory,
 * and signOut clears both.
 */
package com.lorroto.core.social

import com.lorroto.core.t
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** [SocialService] backed by the Lorroto HTTP API. Requests go through [send]/[request] and
 *  run on a synchronous HttpURLConnection. */
class APISocialService(
    baseUrl: String,
    private val auth: SocialAuth,
    private val cache: AccountCache,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val now: () -> Instant = { Instant.now() },
    private val timeoutMillis: Int = 30_000,
) : SocialService {

    // Trailing slashes are removed because data always adds its own '/' before the path, so a base
    // ending in "/" or "//" still yields exactly one separator.
    private val base = baseUrl.trimEnd('/')
    private val json = ApiJson.json

    // Uses the SocialService default for isDemo.
    override val isDemo: Boolean get() = super.isDemo

    /* AccountSession ----------------------------------------------------------------------- */

    override val cachedAccount: SocialAccount? get() = cache.load()

    // Resolves the account in this order: no local sign-in gives null, then a live fetch from the
    // server, then the cache for failures other than 401 or 404.
    override suspend fun currentAccount(): SocialAccount? {
        if (!auth.isSignedIn()) {
            // Clears the cache as well, so cachedAccount stops returning an account after sign-in
            // is lost.
            cache.save(null)
            return null
        }
        return try {
            me()
        } catch (error: ApiException) {
            // 401 or 404 means the session is dead: sign out. Any other HTTP error falls
            // back to the cached account.
            if (error.status == 401 || error.status == 404) {
                signOut()
                null
            } else {
                // Returns null when nothing was cached before.
                cache.load()
            }
        } catch (_: SocialException) {
            // Server unreachable: fall back to the cached account.
            cache.load()
        }
    }

    override suspend fun startEmailSignIn(email: String): EmailCodeChallenge =
        auth.startEmailSignIn(email)

    override suspend fun resendEmailCode(): EmailCodeChallenge = auth.resendEmailCode()

    override suspend fun verifyEmailCode(code: String): SocialAccount {
        // Verifies the code first, so that me() can get an access token.
        auth.verifyEmailCode(code)
        return me()
    }

    override suspend fun signOut() {
        // Clearing uploadedAvatarHash means the next updateProfile, even for another account,
        // uploads its avatar instead of treating it as already sent.
        auth.signOut()
        cache.save(null)
        lastProfile = null
        uploadedAvatarHash = null
    }

    override suspend fun deleteAccount() {
        // Delete on the server first; the local session is dropped only if that succeeded.
        send("DELETE", path = "me")
        signOut()
    }

    /** Loads the signed-in account from the server and refreshes the local account cache. */
    private suspend fun me(): SocialAccount {
        // The profile may be absent, for example for an account that has not set one up yet;
        // lastProfile then becomes null.
        val dto = request("GET", path = "me", serializer = AccountDto.serializer())
        val user = dto.profile?.user()
        lastProfile = user

        val account = SocialAccount(
            userId = dto.userId.uppercase(),
            profile = user,
            signedInAt = dto.createdAt,
        )
        cache.save(account)
        return account
    }

    /* Profile ------------------------------------------------------------------------------ */

    override suspend fun isUsernameAvailable(username: String): Boolean =
        request(
            "GET",
            path = "users/username-available",
            query = mapOf("username" to username),
            serializer = AvailabilityDto.serializer(),
        ).available

    override suspend fun updateProfile(
        username: String,
        displayName: String,
        avatar: ByteArray?,
        bodyGender: String?,
        keepAvatar: Boolean,
    ): SocialUser {
        // The profile fields always go first, and the avatarUrl in their reply decides whether an
        // avatar request is needed at all.
        var dto = request("PUT", path = "me/profile", body = encode(ProfileDto.serializer(), ProfileDto(username, displayName, bodyGender)), serializer = UserDto.serializer()).user()

        if (avatar == null) {
            // No new avatar and not keeping the old one: remove it on the server.
            if (!keepAvatar && dto.avatarUrl != null) {
                // The DELETE replies with the updated user, which replaces the earlier reply.
                dto = request("DELETE", path = "me/avatar", serializer = UserDto.serializer()).user()
                uploadedAvatarHash = null
            }
        } else {
            // One avatar upload per distinct image: identical bytes are not re-sent.
            val same = uploadedAvatarHash == avatar.contentHashCode()
            // Uploads when the bytes differ from the last upload or the server reports no avatar.
            // Example: stored hash 42 with the same bytes and a non-null avatarUrl skips the
            // upload, but a null avatarUrl uploads again.
            if (!same || dto.avatarUrl == null) {
                // The image goes inside the JSON body as a Base64 string.
                dto = request("PUT", path = "me/avatar", body = encode(AvatarDto.serializer(), AvatarDto(Base64.getEncoder().encodeToString(avatar))), serializer = UserDto.serializer()).user()
                uploadedAvatarHash = avatar.contentHashCode()
            }
            // Hand back the bytes that were uploaded so the caller's copy keeps its image.
            dto = dto.copy(avatar = avatar)
        }
        // Only the reply from the last request is remembered, so the cache matches what the server
        // last confirmed.
        remember(dto)
        return dto
    }

    override suspend fun setBodyGender(gender: String?): SocialUser {
        // Without a known profile there is no username to send along with the body change.
        val current = lastProfile ?: cache.load()?.profile
            ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)

        // The profile endpoint takes the full triple, so the current username and display name are
        // re-sent unchanged with the new gender.
        val dto = request(
            "PUT",
            path = "me/profile",
            body = encode(ProfileDto.serializer(), ProfileDto(current.username, current.displayName, gender)),
            serializer = UserDto.serializer(),
        ).user()

        val out = dto.copy(avatar = current.avatar) // the avatar bytes are kept locally
        remember(out)
        return out
    }

    /** Hash of the last uploaded avatar bytes, so identical bytes are not uploaded again. */
    @Volatile
    private var uploadedAvatarHash: Int? = null

    /** Keeps the confirmed profile in memory and in the cached account, if there is one. */
    private fun remember(user: SocialUser) {
        lastProfile = user
        // Nothing is written when no account is cached, so a profile never creates a cached
        // account on its own.
        cache.load()?.let { cache.save(it.copy(profile = user)) }
    }

    // The most recent profile is set by me and remember and cleared by signOut. setBodyGender
    // reads it before falling back to the cached account's profile.
    @Volatile
    private var lastProfile: SocialUser? = null

    /* Friends ------------------------------------------------------------------------------ */

    override suspend fun friends(): List<FriendWeek> {
        // The zone is read once so that both conversions use the same value.
        val zone = zone()
        // Finds midnight of this week's Monday in the local zone. A Wednesday afternoon goes back
        // to Monday 00:00, while on a Monday previousOrSame keeps that same day.
        val weekStart = now().atZone(zone).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(zone).toInstant()
        return request(
            "GET",
            path = "friends",
            query = mapOf("weekStart" to ApiDateSerializer.format(weekStart)),
            serializer = ListSerializer(FriendWeekDto.serializer()),
        ).map {
            FriendWeek(
                user = it.user.user(),
                workoutsThisWeek = it.workoutsThisWeek,
                minutesThisWeek = it.minutesThisWeek,
                lastWorkoutAt = it.lastWorkoutAt,
                canNudge = it.canNudge,
                nudgedToday = it.nudgedToday,
            )
        }
    }

    override suspend fun requests(): FriendRequests {
        val dto = request("GET", path = "friends/requests", serializer = FriendRequestsDto.serializer())
        return FriendRequests(
            incoming = dto.incoming.map { it.request() },
            outgoing = dto.outgoing.map { it.request() },
        )
    }

    override suspend fun user(username: String): SocialUser {
        // An empty normalized name fails locally as USER_NOT_FOUND, without a network call.
        val key = SocialRules.normalizedUsername(username)
        if (key.isEmpty()) throw SocialErrorException(SocialError.USER_NOT_FOUND)
        // The normalized name is percent-encoded as a path segment, so spaces and slashes cannot
        // change the route.
        return request("GET", path = "users/by-username/${pathSegment(key)}", serializer = UserDto.serializer()).user()
    }

    override suspend fun sendRequest(username: String) {
        // The username is sent as given; only user() normalizes.
        send("POST", path = "friends/requests", body = encode(UsernameDto.serializer(), UsernameDto(username)))
    }

    override suspend fun respond(requestId: String, accept: Boolean) {
        send("POST", path = "friends/requests/$requestId/${if (accept) "accept" else "decline"}")
    }

    override suspend fun cancelRequest(requestId: String) {
        send("DELETE", path = "friends/requests/$requestId")
    }

    override suspend fun removeFriend(userId: String) {
        send("DELETE", path = "friends/$userId")
    }

    /* Blocks ------------------------------------------------------------------------------- */

    override suspend fun blocked(): List<SocialUser> =
        request("GET", path = "blocks", serializer = ListSerializer(UserDto.serializer())).map { it.user() }

    override suspend fun block(userId: String) {
        send("PUT", path = "blocks/$userId")
    }

    override suspend fun unblock(userId: String) {
        send("DELETE", path = "blocks/$userId")
    }

    /* Reports ------------------------------------------------------------------------------ */

    override suspend fun report(userId: String, workoutId: String?, reason: ReportReason) {
        send(
            "POST",
            path = "reports",
            body = encode(ReportDto.serializer(), ReportDto(userId, workoutId, reason.rawValue)),
        )
    }

    /* Workouts ----------------------------------------------------------------------------- */

    override suspend fun publish(snapshot: WorkoutSnapshot) {
        // The snapshot id is both the path key and part of the body, so publishing again with the
        // same id goes to the same resource.
        send("PUT", path = "workouts/${snapshot.id}", body = encode(SnapshotDto.serializer(), SnapshotDto.of(snapshot)))
    }

    override suspend fun deleteSnapshot(id: String) {
        send("DELETE", path = "workouts/$id")
    }

    override suspend fun workouts(of: String): List<WorkoutSnapshot> =
        request("GET", path = "users/$of/workouts", serializer = ListSerializer(SnapshotDto.serializer())).map { it.snapshot() }

    /* Reactions ---------------------------------------------------------------------------- */

    override suspend fun myReactions(): Map<String, List<SocialUser>> {
        // The first row per workout id wins.
        val out = mutableMapOf<String, List<SocialUser>>()
        for (row in request(
            "GET",
            path = "workouts/reactions",
            serializer = ListSerializer(ReactionsDto.serializer()),
        )) {
            // Keys are uppercased before the first-wins check, so "ab1" and "AB1" collapse into
            // "AB1" and only the first row is kept.
            out.putIfAbsent(row.workoutId.uppercase(), row.reactedBy.map { it.user() })
        }
        return out
    }

    override suspend fun feed(before: Instant?): List<FeedItem> {
        // The page size is fixed at 20, and before is added only when given.
        val query = mutableMapOf("limit" to "20")
        before?.let { query["before"] = ApiDateSerializer.format(it) }
        return request(
            "GET",
            path = "feed",
            query = query,
            serializer = ListSerializer(FeedItemDto.serializer()),
        ).map {
            FeedItem(owner = it.owner.user(), snapshot = it.workout.snapshot())
        }
    }

    override suspend fun setReaction(reaction: Reaction?, workoutId: String) {
        if (reaction != null) {
            // The kind travels as a query parameter; because this is a PUT, perform still sends an
            // empty body.
            send("PUT", path = "workouts/$workoutId/reaction", query = mapOf("kind" to reaction.rawValue))
        } else {
            send("DELETE", path = "workouts/$workoutId/reaction")
        }
    }

    override suspend fun nudge(userId: String) {
        send("POST", path = "users/$userId/nudge")
    }

    override suspend fun activity(): List<SocialActivity> =
        request("GET", path = "activity", serializer = ListSerializer(ActivityDto.serializer())).mapNotNull {
            // Unknown kinds are skipped.
            val kind = SocialActivity.Kind.of(it.kind) ?: return@mapNotNull null
            // Ids are uppercased to match the form used by the reaction and account ids.
            SocialActivity(
                id = it.id.uppercase(),
                kind = kind,
                from = it.from.user(),
                workoutId = it.workoutId?.uppercase(),
                createdAt = it.createdAt,
            )
        }

    /* Notifications ------------------------------------------------------------------------ */

    override suspend fun notificationSettings(): NotificationSettings =
        request("GET", path = "me/notifications", serializer = NotificationSettingsDto.serializer()).settings()

    override suspend fun setNotificationSettings(settings: NotificationSettings): NotificationSettings {
        val sent = encode(NotificationSettingsDto.serializer(), NotificationSettingsDto.of(settings))
        // Returns the settings the server replied with, not the ones passed in.
        return request("PUT", path = "me/notifications", body = sent, serializer = NotificationSettingsDto.serializer()).settings()
    }

    /* Transport ---------------------------------------------------------------------------- */

    private fun <T> encode(serializer: KSerializer<T>, value: T): String =
        json.encodeToString(serializer, value)

    /** Sends a request whose response body is ignored. */
    private suspend fun send(method: String, path: String, query: Map<String, String> = emptyMap(), body: String? = null) {
        // data throws on a non-2xx status, so callers of send still see failures even though the
        // body is dropped.
        data(method, path, query, body)
    }

    /** Send, then decode the body as [serializer]. */
    private suspend fun <T> request(
        method: String,
        path: String,
        serializer: KSerializer<T>,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
    ): T {
        val data = data(method, path, query, body)
        return try {
            // kotlinx.serialization's SerializationException is an IllegalArgumentException, so
            // this catch also covers malformed JSON and missing fields.
            json.decodeFromString(serializer, data)
        } catch (error: IllegalArgumentException) {
            // The raw decoding message is not shown to the user; it stays available as the cause.
            throw SocialException(
                t("Lorroto sent something this version can't read. Update the app and try again."),
                error,
            )
        }
    }

    // The status and full body text of one exchange. The body is an empty string when the server
    // sent none.
    private class Response(val status: Int, val body: String)

    private suspend fun data(
        method: String,
        path: String,
        query: Map<String, String>,
        body: String?,
    ): String {
        /**
         * Keys and values are form-encoded one by one, so username "a b" becomes
         * "users/username-available?username=a+b".
         */
        val url = buildString {
            append(base).append('/').append(path)
            if (query.isNotEmpty()) {
                append('?')
                append(
                    query.entries.joinToString("&") { (k, v) ->
                        "${encodeQuery(k)}=${encodeQuery(v)}"
                    },
                )
            }
        }
        // A 401 is retried once with a freshly fetched access token.
        var response = perform(URL(url), method, body, forceRefresh = false)
        /**
         * The retry sends the same URL, method and body string, and a second 401 falls through to
         * the error branch.
         */
        if (response.status == 401) {
            response = perform(URL(url), method, body, forceRefresh = true)
        }
        if (response.status !in 200..299) {
            // Prefers a non-blank message from the server's error JSON. Otherwise a 401 reads
            // "Sign in again." and, for example, a 503 reads "Something went wrong (503)." once
            // formatted.
            val message = runCatching { json.decodeFromString<ErrorDto>(ErrorDto.serializer(), response.body).message }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: if (response.status == 401) t("Sign in again.") else t("Something went wrong (%1\$d).", response.status)
            // currentAccount uses this status to tell a dead session (401/404) from other errors.
            throw ApiException(response.status, message)
        }
        return response.body
    }

    private suspend fun perform(url: URL, method: String, body: String?, forceRefresh: Boolean): Response {
        // The token is fetched before connecting on every attempt, and forceRefresh is true only
        // on the 401 retry.
        val token = auth.accessToken(forceRefresh)
        val connection = try {
            url.openConnection() as HttpURLConnection
        } catch (error: IOException) {
            throw SocialException(
                t("Can't reach Lorroto. Check your connection and try again."),
                error,
            )
        }
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                // POST and PUT always send a body, an empty one if there is none.
                if (body != null || method == "POST" || method == "PUT") {
                    // Kotlin's toByteArray encodes as UTF-8, so the length is a byte count, not a
                    // character count.
                    val bytes = body?.toByteArray() ?: ByteArray(0)
                    // Content-Type is set only when there is a real JSON body, not for the empty
                    // POST or PUT body.
                    if (body != null) setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    // A fixed length tells the connection the exact byte count in advance instead
                    // of buffering or chunking the body.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            // Reading responseCode sends the request and waits for the reply, bounded by
            // readTimeout.
            val status = connection.responseCode
            // From status 400 up the body is on errorStream, which may be null; orEmpty then
            // yields "".
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val responseBody = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            Response(status, responseBody)
        } catch (error: IOException) {
            // Timeouts and connection failures during the exchange are IOExceptions too, so they
            // become the same "can't reach" SocialException.
            throw SocialException(
                t("Can't reach Lorroto. Check your connection and try again."),
                error,
            )
        }
        finally {
            // Runs on success and on failure, so each connection is closed after one exchange.
            connection.disconnect()
        }
    }

    // Form encoding turns a space into '+', which is correct inside a query string.
    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    // In a path '+' is literal, so spaces become "%20" instead; a real '+' is already "%2B", so "a
    // b+c" becomes "a%20b%2Bc".
    private fun pathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
