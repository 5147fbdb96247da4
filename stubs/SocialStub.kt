// Stands in for the Lorroto social API that APISocialService calls: an in-memory backend on the
// loopback StubServer under /social. It does the real work: the account comes from the bearer
// token (the sign-in stand-in's "stand-in:<account id>:<email>"), then usernames and profiles,
// avatars, friend requests, friends with their week, blocks, reports, shared workouts, reactions,
// the feed, nudges, activity and notification settings. Nothing is kept on disk.
package stubs

import com.lorroto.core.social.AccountDto
import com.lorroto.core.social.ActivityDto
import com.lorroto.core.social.ApiDateSerializer
import com.lorroto.core.social.ApiJson
import com.lorroto.core.social.AvailabilityDto
import com.lorroto.core.social.AvatarDto
import com.lorroto.core.social.ErrorDto
import com.lorroto.core.social.FeedItemDto
import com.lorroto.core.social.FriendRequestDto
import com.lorroto.core.social.FriendRequestsDto
import com.lorroto.core.social.FriendWeekDto
import com.lorroto.core.social.NotificationSettingsDto
import com.lorroto.core.social.ProfileDto
import com.lorroto.core.social.Reaction
import com.lorroto.core.social.ReactionsDto
import com.lorroto.core.social.ReportDto
import com.lorroto.core.social.SnapshotDto
import com.lorroto.core.social.SocialError
import com.lorroto.core.social.SocialRules
import com.lorroto.core.social.UserDto
import com.lorroto.core.social.UsernameDto
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object SocialStub {
    const val PATH = "/social"

    private class Account(val id: String, val createdAt: Instant) {
        var username: String? = null
        var displayName: String? = null
        var bodyGender: String? = null
        var avatar: ByteArray? = null
        var avatarVersion = 0
        var notifications = NotificationSettingsDto()
        val friends = mutableSetOf<String>()
        val blocked = mutableSetOf<String>()
        val nudged = mutableMapOf<String, Instant>()
        val activity = mutableListOf<ActivityDto>()
    }

    private class Workout(val dto: SnapshotDto, val reactions: LinkedHashMap<String, String>)
    private class Request(val id: String, val from: String, val to: String, val createdAt: Instant)
    private class Fail(val status: Int, message: String) : Exception(message)

    private val accounts = mutableMapOf<String, Account>()
    private val workouts = mutableMapOf<String, Workout>()
    private val requests = mutableListOf<Request>()
    private val reportList = mutableListOf<Pair<String, ReportDto>>()
    private val json = ApiJson.json

    /** The reports filed so far, as (reporter id, report). */
    val reports: List<Pair<String, ReportDto>> get() = synchronized(this) { reportList.toList() }

    /** Registers the routes and returns the API base URL to hand to APISocialService. */
    fun install(): String {
        StubServer.route(PATH) { request -> synchronized(this) { handle(request) } }
        // Avatar images are bytes, which StubResponse's text body can't carry: served directly.
        val server = StubServer.start()
        runCatching { server.removeContext("$PATH-avatars") }
        server.createContext("$PATH-avatars") { exchange ->
            val bytes = synchronized(this) { accounts[exchange.requestURI.path.substringAfterLast('/')]?.avatar }
            exchange.responseHeaders.set("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { b -> exchange.responseBody.use { it.write(b) } }
            exchange.close()
        }
        return StubServer.baseUrl + PATH
    }

    /** Forgets every account and everything they did. */
    @Synchronized
    fun reset() {
        accounts.clear(); workouts.clear(); requests.clear(); reportList.clear()
    }

    private fun handle(request: StubRequest): StubResponse = try {
        val token = request.header("Authorization")?.removePrefix("Bearer ")?.split(':', limit = 3)
        if (token == null || token.size != 3 || token[0] != "stand-in") throw Fail(401, "Sign in again.")
        val me = accounts.getOrPut(token[1].uppercase()) { Account(token[1].uppercase(), Instant.now()) }
        val query = request.query.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        route(me, request.method, request.path.removePrefix("$PATH/").split('/'), query, request.body)
    } catch (fail: Fail) {
        StubResponse(fail.status, json.encodeToString(ErrorDto.serializer(), ErrorDto(fail.message)))
    }

    private fun route(me: Account, method: String, path: List<String>, query: Map<String, String>, body: String): StubResponse {
        val p = path.map { it.uppercase() }
        return when {
            method == "GET" && path == listOf("me") -> ok(AccountDto.serializer(), AccountDto(me.id, me.username?.let { user(me) }, createdAt = me.createdAt))
            method == "DELETE" && path == listOf("me") -> { delete(me); done() }
            method == "GET" && path == listOf("users", "username-available") ->
                ok(AvailabilityDto.serializer(), AvailabilityDto(available(me, validUsername(query["username"].orEmpty()))))
            method == "PUT" && path == listOf("me", "profile") -> {
                val dto = json.decodeFromString(ProfileDto.serializer(), body)
                val name = validUsername(dto.username)
                if (!available(me, name)) throw Fail(409, SocialError.USERNAME_TAKEN.description)
                me.username = name
                me.displayName = dto.displayName.trim().ifEmpty { name }
                me.bodyGender = dto.bodyGender ?: me.bodyGender
                ok(UserDto.serializer(), user(me))
            }
            method == "PUT" && path == listOf("me", "avatar") -> {
                me.avatar = Base64.getDecoder().decode(json.decodeFromString(AvatarDto.serializer(), body).imageBase64)
                me.avatarVersion++
                ok(UserDto.serializer(), user(me))
            }
            method == "DELETE" && path == listOf("me", "avatar") -> { me.avatar = null; ok(UserDto.serializer(), user(me)) }
            method == "GET" && path == listOf("me", "notifications") -> ok(NotificationSettingsDto.serializer(), me.notifications)
            method == "PUT" && path == listOf("me", "notifications") -> {
                me.notifications = json.decodeFromString(NotificationSettingsDto.serializer(), body)
                ok(NotificationSettingsDto.serializer(), me.notifications)
            }
            else -> social(profiled(me), method, path, p, query, body)
        }
    }

    /** The routes that need a profile. */
    private fun social(me: Account, method: String, path: List<String>, p: List<String>, query: Map<String, String>, body: String): StubResponse {
        val now = Instant.now()
        return when {
            method == "GET" && path == listOf("friends") -> {
                val weekStart = query["weekStart"]?.let(ApiDateSerializer::parse) ?: throw Fail(400, "weekStart is missing.")
                val weeks = visibleFriends(me).map { friend ->
                    val done = workouts.values.map { it.dto }.filter { it.ownerId == friend.id }
                    val week = done.filter { it.startedAt >= weekStart && it.startedAt < weekStart.plus(Duration.ofDays(7)) }
                    val last = done.maxOfOrNull { it.endedAt }
                    FriendWeekDto(
                        user = user(friend),
                        workoutsThisWeek = week.size,
                        minutesThisWeek = (week.sumOf { Duration.between(it.startedAt, it.endedAt).seconds } / 60).toInt(),
                        lastWorkoutAt = last,
                        canNudge = SocialRules.canNudge(last, me.nudged[friend.id], now, ZoneOffset.UTC),
                        nudgedToday = me.nudged[friend.id]?.atZone(ZoneOffset.UTC)?.toLocalDate() == now.atZone(ZoneOffset.UTC).toLocalDate(),
                    )
                }.sortedByDescending { it.lastWorkoutAt }
                ok(ListSerializer(FriendWeekDto.serializer()), weeks)
            }
            method == "GET" && path == listOf("friends", "requests") -> {
                val open = requests.filter { !blockedEither(me, it.from) && !blockedEither(me, it.to) }
                ok(FriendRequestsDto.serializer(), FriendRequestsDto(
                    incoming = open.filter { it.to == me.id }.map(::requestDto),
                    outgoing = open.filter { it.from == me.id }.map(::requestDto),
                ))
            }
            method == "GET" && path.size == 3 && path[0] == "users" && path[1] == "by-username" -> ok(UserDto.serializer(), user(find(me, path[2])))
            method == "POST" && path == listOf("friends", "requests") -> {
                val target = find(me, json.decodeFromString(UsernameDto.serializer(), body).username)
                if (target.id in me.friends) throw Fail(409, SocialError.ALREADY_FRIENDS.description)
                if (requests.any { it.from == me.id && it.to == target.id }) throw Fail(409, SocialError.REQUEST_PENDING.description)
                // Asking someone who already asked you accepts their request.
                val crossing = requests.firstOrNull { it.from == target.id && it.to == me.id }
                if (crossing != null) accept(me, crossing) else requests += Request(UUID.randomUUID().toString().uppercase(), me.id, target.id, now)
                done()
            }
            method == "POST" && path.size == 4 && path[0] == "friends" && path[1] == "requests" -> {
                val request = requests.firstOrNull { it.id == p[2] && it.to == me.id } ?: throw Fail(404, "No such request.")
                when (path[3]) {
                    "accept" -> accept(me, request)
                    "decline" -> requests -= request
                    else -> throw Fail(404, "Not found.")
                }
                done()
            }
            method == "DELETE" && path.size == 3 && path[0] == "friends" && path[1] == "requests" -> {
                requests.removeAll { it.id == p[2] && it.from == me.id }
                done()
            }
            method == "DELETE" && path.size == 2 && path[0] == "friends" -> {
                me.friends -= p[1]
                accounts[p[1]]?.friends?.remove(me.id)
                done()
            }
            method == "GET" && path == listOf("blocks") ->
                ok(ListSerializer(UserDto.serializer()), me.blocked.mapNotNull { accounts[it] }.map(::user).sortedBy { it.username })
            method == "PUT" && path.size == 2 && path[0] == "blocks" -> {
                val other = accounts[p[1]] ?: throw Fail(404, SocialError.USER_NOT_FOUND.description)
                // Blocking ends the friendship and drops the requests between the two.
                me.blocked += other.id
                me.friends -= other.id
                other.friends -= me.id
                requests.removeAll { setOf(it.from, it.to) == setOf(me.id, other.id) }
                done()
            }
            method == "DELETE" && path.size == 2 && path[0] == "blocks" -> { me.blocked -= p[1]; done() }
            method == "POST" && path == listOf("reports") -> {
                val report = json.decodeFromString(ReportDto.serializer(), body)
                if (report.reason !in setOf("spam", "inappropriate", "harassment", "other")) throw Fail(400, "Unknown reason.")
                reportList += me.id to report
                done()
            }
            method == "GET" && path == listOf("workouts", "reactions") -> {
                val rows = workouts.values.filter { it.dto.ownerId == me.id }.map { workout ->
                    ReactionsDto(workout.dto.id, workout.reactions.keys.filter { !blockedEither(me, it) }.mapNotNull { accounts[it] }.map(::user))
                }
                ok(ListSerializer(ReactionsDto.serializer()), rows)
            }
            method == "PUT" && path.size == 2 && path[0] == "workouts" -> {
                val existing = workouts[p[1]]
                if (existing != null && existing.dto.ownerId != me.id) throw Fail(403, "Not your workout.")
                val dto = json.decodeFromString(SnapshotDto.serializer(), body).copy(id = p[1], ownerId = me.id, reactedBy = null, reactions = null)
                workouts[p[1]] = Workout(dto, existing?.reactions ?: LinkedHashMap())
                done()
            }
            method == "DELETE" && path.size == 2 && path[0] == "workouts" -> {
                if (workouts[p[1]]?.dto?.ownerId == me.id) workouts.remove(p[1])
                done()
            }
            method == "GET" && path.size == 3 && path[0] == "users" && path[2] == "workouts" -> {
                val friend = p[1] in me.friends && !blockedEither(me, p[1])
                val list = if (!friend) emptyList() else workouts.values.filter { it.dto.ownerId == p[1] }.sortedByDescending { it.dto.startedAt }
                ok(ListSerializer(SnapshotDto.serializer()), list.map { shown(me, it) })
            }
            method == "GET" && path == listOf("feed") -> {
                val limit = query["limit"]?.toIntOrNull() ?: 20
                val before = query["before"]?.let(ApiDateSerializer::parse)
                val authors = visibleFriends(me).map { it.id }.toSet() + me.id
                val page = workouts.values
                    .filter { it.dto.ownerId in authors && (before == null || it.dto.startedAt < before) }
                    .sortedByDescending { it.dto.startedAt }
                    .take(limit)
                ok(ListSerializer(FeedItemDto.serializer()), page.map { FeedItemDto(user(accounts.getValue(it.dto.ownerId)), shown(me, it)) })
            }
            path.size == 3 && path[0] == "workouts" && path[2] == "reaction" && (method == "PUT" || method == "DELETE") -> {
                val workout = workouts[p[1]] ?: throw Fail(404, "No such workout.")
                val owner = accounts.getValue(workout.dto.ownerId)
                if (owner.id !in me.friends || blockedEither(me, owner.id)) throw Fail(403, "Only friends can react.")
                if (method == "DELETE") workout.reactions.remove(me.id) else {
                    val kind = Reaction.of(query["kind"].orEmpty()) ?: throw Fail(400, "Unknown reaction.")
                    if (workout.reactions.put(me.id, kind.rawValue) == null) {
                        owner.activity += ActivityDto(UUID.randomUUID().toString(), "highFive", user(me), workout.dto.id, now)
                    }
                }
                done()
            }
            method == "POST" && path.size == 3 && path[0] == "users" && path[2] == "nudge" -> {
                val friend = accounts[p[1]]?.takeIf { it.id in me.friends && !blockedEither(me, it.id) }
                val last = workouts.values.filter { it.dto.ownerId == friend?.id }.maxOfOrNull { it.dto.endedAt }
                if (friend == null || !SocialRules.canNudge(last, me.nudged[friend.id], now, ZoneOffset.UTC)) {
                    throw Fail(409, SocialError.CANNOT_NUDGE.description)
                }
                me.nudged[friend.id] = now
                friend.activity += ActivityDto(UUID.randomUUID().toString(), "nudge", user(me), null, now)
                done()
            }
            method == "GET" && path == listOf("activity") ->
                ok(ListSerializer(ActivityDto.serializer()), me.activity.filter { !blockedEither(me, it.from.id) }.sortedByDescending { it.createdAt })
            else -> throw Fail(404, "Not found.")
        }
    }

    private fun <T> ok(serializer: KSerializer<T>, value: T) = StubResponse(200, json.encodeToString(serializer, value))

    private fun done() = StubResponse(204)

    private fun user(account: Account) = UserDto(
        id = account.id,
        username = account.username,
        displayName = account.displayName,
        avatarUrl = account.avatar?.let { "${StubServer.baseUrl}$PATH-avatars/${account.avatarVersion}/${account.id}" },
        bodyGender = account.bodyGender,
    )

    private fun profiled(me: Account): Account =
        if (me.username == null) throw Fail(403, SocialError.NOT_SIGNED_IN.description) else me

    private fun validUsername(raw: String): String =
        SocialRules.normalizedUsername(raw).takeIf(SocialRules::isValidUsername)
            ?: throw Fail(400, SocialError.INVALID_USERNAME.description)

    private fun available(me: Account, name: String) = accounts.values.none { it.username == name && it.id != me.id }

    private fun blockedEither(me: Account, other: String) = other in me.blocked || accounts[other]?.blocked?.contains(me.id) == true

    private fun visibleFriends(me: Account) = me.friends.filter { !blockedEither(me, it) }.mapNotNull { accounts[it] }

    /** The user named [username], as [me] may find them. */
    private fun find(me: Account, username: String): Account {
        val name = SocialRules.normalizedUsername(username)
        if (name == me.username) throw Fail(400, SocialError.CANNOT_ADD_YOURSELF.description)
        return accounts.values.firstOrNull { it.username == name && !blockedEither(me, it.id) }
            ?: throw Fail(404, SocialError.USER_NOT_FOUND.description)
    }

    private fun accept(me: Account, request: Request) {
        requests -= request
        val from = accounts[request.from] ?: return
        me.friends += from.id
        from.friends += me.id
        from.activity += ActivityDto(UUID.randomUUID().toString(), "friendAccepted", user(me), null, Instant.now())
    }

    private fun requestDto(request: Request) =
        FriendRequestDto(request.id, user(accounts.getValue(request.from)), user(accounts.getValue(request.to)), request.createdAt)

    /** A workout with the reactions [me] may see. */
    private fun shown(me: Account, workout: Workout): SnapshotDto {
        val visible = workout.reactions.filterKeys { !blockedEither(me, it) }
        return workout.dto.copy(reactedBy = visible.keys.toList(), reactions = visible)
    }

    private fun delete(me: Account) {
        accounts.remove(me.id)
        accounts.values.forEach { it.friends -= me.id; it.blocked -= me.id }
        workouts.values.removeAll { it.dto.ownerId == me.id }
        workouts.values.forEach { it.reactions.remove(me.id) }
        requests.removeAll { it.from == me.id || it.to == me.id }
    }
}
