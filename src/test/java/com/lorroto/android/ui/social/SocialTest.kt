/*
 * Exercises SocialModel directly, with no UI, against the local social server stub. Each person is
 * a SocialModel with its own API client, in-memory account cache, in-memory preferences and a host
 * that supplies workouts. Every model launches its background work into one shared scope, and
 * settle joins that scope's active children until none are left, so checks see finished work.
 * Before each test the stub is reset and both the social hooks and the update check are pointed at
 * local stubs. A last test starts MainActivity with an invite link and reads the invite from its
 * AppModel.
 */
package com.lorroto.android.ui.social

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.MainActivity
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Exercise
import com.lorroto.core.HistoryEditing
import com.lorroto.core.RoutineTemplates
import com.lorroto.core.social.APISocialService
import com.lorroto.core.social.AccountCache
import com.lorroto.core.social.FriendInvite
import com.lorroto.core.social.Reaction
import com.lorroto.core.social.ReportReason
import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.SocialActivity
import com.lorroto.core.social.SocialError
import com.microsoft.identity.nativeauth.NativeAuthStandIn
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.ReleaseStub
import stubs.SocialStub

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shared scope every model launches into; with a SupervisorJob one failing child does not
     * cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var baseUrl: String

    /**
     * Preferences kept in memory, starting with sharing on, weights shown, no extras, nothing
     * private or published, and activity seen until the epoch.
     */
    private class Prefs : SocialPrefs {
        override var shareWorkouts = true
        override var hideWeights = false
        override var sharedExtras = emptySet<String>()
        override var privateWorkouts = emptySet<String>()
        override var published = emptyMap<String, String>()
        override var seenActivityUntil: Instant = Instant.EPOCH
    }

    /**
     * The host resolves no exercise ids and starts with no workouts, so a test adds the workouts
     * it wants to share.
     */
    private class Host : SocialModel.Host {
        override val library: (String) -> Exercise? = { null }
        override var workouts: List<CompletedWorkout>? = emptyList()
        override val bodyGender: String? = null
        override val warmupFactor = 0.25
    }

    private class Cache : AccountCache {
        private var account: SocialAccount? = null
        override fun load() = account
        override fun save(account: SocialAccount?) { this.account = account }
    }

    /**
     * The host is kept beside the model so a test can change that person's workouts.
     */
    private class Person(val model: SocialModel, val host: Host)

    @Before
    fun standIns() {
        SocialStub.reset()
        /**
         * Installing the stub yields the base URL that every client in these tests uses.
         */
        baseUrl = SocialStub.install()
        SocialTestHooks.baseUrl = baseUrl
        /**
         * The update check goes to a release stub instead of the network.
         */
        AppUpdateTestHooks.releaseUrl = ReleaseStub.install()
    }

    /**
     * Each person gets a new host, preferences and cache but shares the one scope, so settle waits
     * on everyone's work.
     */
    private fun person() = Host().let { host ->
        Person(SocialModel(APISocialService(baseUrl, EntraNativeAuth(app), Cache()), Prefs(), scope, host), host)
    }

    /** The code the sign-in stand-in last "emailed". */
    private fun loggedCode() = ShadowLog.getLogsForTag(NativeAuthStandIn.LOG_TAG).last().msg.takeLast(NativeAuthStandIn.CODE_LENGTH)

    /** Waits for the work the models launched. */
    private suspend fun settle() {
        // Loops because joined work may itself launch more children; it returns only once a pass
        // finds nothing active.
        while (true) {
            // A snapshot of the children active now, taken before joining, since the child list
            // can change meanwhile.
            val running = scope.coroutineContext[Job]!!.children.filter { it.isActive }.toList()
            if (running.isEmpty()) return
            running.forEach { it.join() }
        }
    }

    /**
     * Signs in, saves a profile with a capitalised name, for example ana as Ana, and settles the
     * work that follows.
     */
    private suspend fun Person.signUp(email: String, username: String) {
        model.startEmailSignIn(email)
        model.verifyEmailCode(loggedCode())
        assertTrue(model.saveProfile(username, username.replaceFirstChar(Char::uppercase), null))
        settle()
    }

    /**
     * A asks, B refreshes to see the request and accepts it, and A refreshes to see the new
     * friend; each side learns only through its own refresh.
     */
    private suspend fun befriend(a: Person, b: Person) {
        assertTrue(a.model.sendRequest(b.model.state.value.profile!!.username))
        b.model.refresh()
        b.model.respond(b.model.state.value.requests.incoming.single(), true)
        a.model.refresh()
        settle()
    }

    @Test
    fun signInTakesOnlyTheLoggedCode() = runBlocking {
        val ana = person()
        // The challenge must exist and name the address the code was sent to.
        val challenge = ana.model.startEmailSignIn("ana@example.com")!!
        assertEquals("ana@example.com", challenge.sentTo)
        val code = loggedCode()
        // A code certain to differ from the real one: 111111 if the real code is 000000, otherwise
        // 000000.
        ana.model.verifyEmailCode(if (code == "000000") "111111" else "000000")
        assertFalse(ana.model.state.value.isSignedIn)
        assertEquals(SocialError.INVALID_CODE.description, ana.model.state.value.lastError)

        ana.model.verifyEmailCode(code)
        settle()
        val account = ana.model.state.value.account!!
        // The account exists but has no profile yet, so the model asks for one.
        assertTrue(ana.model.state.value.needsProfile)
        // Signing in again (now a known account) hands out a token that names that account.
        val auth = EntraNativeAuth(app)
        auth.startEmailSignIn("ana@example.com")
        auth.verifyEmailCode(loggedCode())
        // The second ':'-separated field of the token, upper-cased, must equal the account's user
        // id.
        assertEquals(account.userId, auth.accessToken(false).split(':')[1].uppercase())
    }

    @Test
    fun friendsSeeAndReactToSharedWorkouts() = runBlocking {
        val ana = person().apply { signUp("ana@example.com", "ana") }
        val ben = person().apply { signUp("ben@example.com", "ben") }
        befriend(ana, ben)
        assertEquals(listOf("ben"), ana.model.state.value.friends.map { it.user.username })
        // Ben's acceptance is the only activity Ana has at this point.
        assertEquals(SocialActivity.Kind.FRIEND_ACCEPTED, ana.model.state.value.activity.single().kind)

        // A workout finished after signing in is shared on the next sync.
        val workout = HistoryEditing.fromRoutine(RoutineTemplates.all.first(), Instant.now())
        ana.host.workouts = listOf(workout)
        // The workout is published only when syncShared runs, not when it is added to the host.
        ana.model.syncShared()
        settle()

        ben.model.refreshFeed()
        val item = ben.model.state.value.feed.single()
        assertEquals("ana", item.owner.username)
        // The feed item's id is the workout's id in upper case.
        assertEquals(workout.id.uppercase(), item.id)
        // setReaction reports success as true.
        assertTrue(ben.model.setReaction(Reaction.FIRE, item.id))

        ana.model.refresh()
        settle()
        // Reactions are keyed by workout id and list who reacted, here only Ben.
        assertEquals(listOf("ben"), ana.model.state.value.reactions[item.id]!!.map { it.username })
        assertTrue(ana.model.state.value.activity.any { it.kind == SocialActivity.Kind.REACTION && it.workoutId == item.id })
        ben.model.refreshFeed()
        // Ben's own reaction is read back from the snapshot by his profile id.
        assertEquals(Reaction.FIRE, ben.model.state.value.feed.single().snapshot.reaction(ben.model.state.value.profile!!.id))
    }

    @Test
    fun blockingEndsTheFriendshipAndReportsReachTheServer() = runBlocking {
        val ana = person().apply { signUp("ana@example.com", "ana") }
        val ben = person().apply { signUp("ben@example.com", "ben") }
        befriend(ana, ben)
        val benUser = ana.model.state.value.friends.single().user

        assertTrue(ana.model.report(benUser, reason = ReportReason.SPAM))
        // The stub records each report with its reporter's id, and here there is exactly one.
        val (reporter, report) = SocialStub.reports.single()
        assertEquals(ana.model.state.value.profile!!.id, reporter)
        assertEquals(benUser.id, report.userId)
        assertEquals("spam", report.reason)

        // Blocking removes the friend at once, with no refresh, and lists them as blocked.
        ana.model.block(benUser)
        assertTrue(ana.model.state.value.friends.isEmpty())
        assertEquals(listOf("ben"), ana.model.state.value.blocked.map { it.username })
        // Ben can no longer find Ana.
        ben.model.refresh()
        assertTrue(ben.model.state.value.friends.isEmpty())
        // To Ben the blocker cannot be found: lookup returns null and sets the not-found error.
        assertNull(ben.model.user("ana"))
        assertEquals(SocialError.USER_NOT_FOUND.description, ben.model.state.value.lastError)

        // After unblocking, Ana is listed as blocked no more and Ben can find her again.
        ana.model.unblock(benUser)
        assertTrue(ana.model.state.value.blocked.isEmpty())
        assertEquals("ana", ben.model.user("ana")!!.username)
    }

    @Test
    fun inviteLinksOpenTheInvite() {
        val url = FriendInvite.url("ana")
        // The invite URL round-trips to the same username.
        assertEquals("ana", FriendInvite.username(url))
        // setup runs the activity through its lifecycle, so the intent is handled before the model
        // is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()
        // Obtains the activity's AppModel, the one the intent handling wrote the invite to.
        val model = ViewModelProvider(activity)[AppModel::class.java]
        assertEquals("ana", model.social.state.value.pendingInvite)
    }
}
