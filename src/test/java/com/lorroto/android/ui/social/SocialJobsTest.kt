/*
 * Runs social flows end to end in the launched app against the local social server stub, reading
 * each sign-in code back from the log the sign-in service writes. Other people are separate
 * APISocialService clients, each with an in-memory account cache, so a test can drive their side
 * directly: accepting, declining, sharing, cancelling. It then refreshes the app's social model,
 * as its poll would, to see the effect. Before each test the stub is cleared and the app signed
 * out, and sign-out repeats after it, so no session carries over. Helpers run suspend calls in
 * runBlocking and then wait for compose to go idle, so the UI shows the new state before the next
 * step.
 */
package com.lorroto.android.ui.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppModel
import com.lorroto.android.MainActivity
import com.lorroto.android.R
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AppSettings
import com.lorroto.core.HistoryEditing
import com.lorroto.core.RoutineTemplates
import com.lorroto.core.social.APISocialService
import com.lorroto.core.social.AccountCache
import com.lorroto.core.social.FriendInvite
import com.lorroto.core.social.SocialAccount
import com.lorroto.core.social.SocialActivity
import com.lorroto.core.social.SocialError
import com.lorroto.core.social.WorkoutSnapshot
import com.microsoft.identity.nativeauth.NativeAuthStandIn
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.SocialStub

/** The social jobs from the app's start; other people are driven through their own clients on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest : AppJobTest() {
    /** The code the sign-in stand-in last "emailed". */
    private val code get() = ShadowLog.getLogsForTag(NativeAuthStandIn.LOG_TAG).last().msg.takeLast(NativeAuthStandIn.CODE_LENGTH)

    @Before
    fun freshServer() {
        SocialStub.reset()
        // Without this a session stored by an earlier test would make the app start signed in.
        runBlocking { entraAuth(app).signOut() }
    }

    @After
    fun signOutApp() = runBlocking { entraAuth(app).signOut() }

    /** Someone else with a profile on the stand-in, through their own client. */
    private class Person(val service: APISocialService, val account: SocialAccount)

    private fun person(username: String): Person {
        /**
         * Each person keeps their account in memory, apart from the app's cache and from every
         * other person.
         */
        val cache = object : AccountCache {
            var account: SocialAccount? = null
            override fun load() = account
            override fun save(account: SocialAccount?) { this.account = account }
        }
        /**
         * The client talks to the same server address the app uses, through SocialTestHooks.
         */
        val service = APISocialService(SocialTestHooks.baseUrl, EntraNativeAuth(app), cache)
        return runBlocking {
            service.startEmailSignIn("$username@example.com")
            // The code is read straight after the sign-in starts, so the last logged code is this
            // person's.
            val account = service.verifyEmailCode(code)
            // The profile takes the username and a capitalised name, so ben becomes Ben, and the
            // stored account carries it so later helpers can read profile.username.
            Person(service, account.copy(profile = service.updateProfile(username, username.replaceFirstChar(Char::uppercase), null)))
        }
    }

    /** The app signed in as [username] (a returning user), its lists loaded. */
    private fun AppModel.signIn(username: String) = runBlocking {
        social.startEmailSignIn("$username@example.com")
        social.verifyEmailCode(code)
        // A failed profile save fails the test at once instead of leaving a half-signed-in app.
        assertTrue(social.saveProfile(username, username.replaceFirstChar(Char::uppercase), null))
        compose.waitForIdle()
    }

    /** The app's account and [other] become friends (the other accepts); the app's lists refresh as its poll would. */
    private fun AppModel.befriend(other: Person) = runBlocking {
        // The request is sent by the other person's username, which exists only once person() has
        // saved their profile.
        assertTrue(social.sendRequest(other.account.profile!!.username))
        // single() requires exactly one pending request for the other person; a leftover request
        // would fail here.
        other.service.respond(other.service.requests().incoming.single().id, true)
        // Refreshing picks up the acceptance without waiting for the app's own poll.
        social.refresh()
        compose.waitForIdle()
    }

    /** [person] shares a workout; returns its snapshot id. */
    private fun Person.share(): String = runBlocking {
        val workout = HistoryEditing.fromRoutine(RoutineTemplates.all.first(), Instant.now())
        // The snapshot is built from a template workout started now and published under this
        // person's user id.
        val snapshot = WorkoutSnapshot.make(workout, account.userId, WorkoutKit.library.lookup, false, 0.25)
        service.publish(snapshot)
        // Upper case matches the ids the feed gives its items, so the result can be used directly
        // in tags such as snapshot-ID.
        snapshot.id.uppercase()
    }

    private fun refresh(model: AppModel) = runBlocking { model.social.refresh(); compose.waitForIdle() }

    /**
     * Scrolls the single scrollable node on screen; more than one scrollable node would make
     * onNode fail.
     */
    private fun scrollTo(tag: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))

    @Test
    fun signInByEmailWithTheLoggedCodeThenCreateTheProfile() = launch { model ->
        select(Tab.FEED)
        compose.onNodeWithText(app.getString(R.string.sign_in)).performClick()
        compose.onNodeWithTag("signInEmail").performTextInput("ana@example.com")
        compose.onNodeWithTag("signInSendCode").performClick()
        await(hasTestTag("signInCode"))
        // Kept before any wrong attempt so the real code can be typed afterwards.
        val sent = code
        // A wrong code is refused with its error and leaves the code step open.
        compose.onNodeWithTag("signInCode").performTextInput(if (sent == "000000") "111111" else "000000")
        compose.onNodeWithTag("signInVerify").performClick()
        await(hasText(SocialError.INVALID_CODE.description))
        compose.onNodeWithTag("signInCode").performTextReplacement(sent)
        compose.onNodeWithTag("signInVerify").performClick()
        // A new account: the dialog asks for a profile.
        await(hasTestTag("profileEditor"))
        compose.onNodeWithTag("profileUsername").performTextInput("ana")
        compose.onNodeWithTag("profileName").performTextInput("Ana Lima")
        // Saving waits until the username check reports the name is available.
        await(hasText(app.getString(R.string.available)))
        compose.onNodeWithTag("profileSave").performClick()
        await(hasTestTag("feed"))
        assertEquals("Ana Lima", model.social.state.value.profile!!.displayName)
        // A new person looks up ana on the server, so the name was saved there as well as in the
        // app's state.
        assertEquals("Ana Lima", runBlocking { person("ben").service.user("ana") }?.displayName)
    }

    @Test
    fun accountEditsTheProfileAndSharingThenSignsOutAndDeletes() = launch { model ->
        person("ben")
        model.signIn("ana")
        select(Tab.SETTINGS)
        compose.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("accountRow"))
        compose.onNodeWithTag("accountRow").performClick()
        compose.onNodeWithTag("editProfile").performClick()
        // A taken username is refused before saving.
        compose.onNodeWithTag("profileUsername").performTextReplacement("ben")
        await(hasText(app.getString(R.string.username_taken)))
        // A taken name keeps Save disabled, so the refusal happens before any request.
        compose.onNodeWithTag("profileSave").assertIsNotEnabled()
        compose.onNodeWithTag("profileUsername").performTextReplacement("ana_lifts")
        compose.onNodeWithTag("profileName").performTextReplacement("Ana L")
        // The photo comes back from the system picker.
        compose.onNodeWithText(app.getString(R.string.add_photo)).performClick()
        // A 300 by 200 PNG in the cache directory serves as the photo the picker returns.
        val photo = File(app.cacheDir, "me.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Answers the picker intent the tap started with the photo's file URI, as the system
        // picker would.
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        await(hasText(app.getString(R.string.change_photo)))
        compose.onNodeWithTag("profileSave").performClick()
        await(hasText("@ana_lifts"))
        val profile = model.social.state.value.profile!!
        assertEquals("Ana L", profile.displayName)
        // A fresh person finds an avatar URL under the new username, so the photo reached the
        // server.
        assertNotNull(runBlocking { person("cara").service.user("ana_lifts") }?.avatarUrl)
        // Sharing toggles.
        scrollTo("shareWorkouts")
        compose.onNodeWithTag("shareWorkouts").performClick()
        compose.onNodeWithText(app.getString(R.string.hide_weights)).performClick()
        // One tap on each toggle leaves sharing off and weights hidden.
        assertEquals(false to true, model.social.state.value.let { it.shareWorkouts to it.hideWeights })
        // Sign out, then (signed in again) delete the account.
        scrollTo("signOut")
        compose.onNodeWithTag("signOut").performClick()
        // The confirm button is matched by role, because the same text also appears on the row
        // that opened the dialog.
        compose.onNode(hasText(app.getString(R.string.sign_out)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        await(hasText(app.getString(R.string.train_with_friends)))
        assertNull(model.social.state.value.account)
        // Signing back in through the model skips the dialog, since only the deletion path is
        // under test next.
        runBlocking { model.social.startEmailSignIn("ana@example.com"); model.social.verifyEmailCode(code) }
        scrollTo("deleteAccount")
        compose.onNodeWithTag("deleteAccount").performClick()
        compose.onNode(hasText(app.getString(R.string.delete_account)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        await(hasText(app.getString(R.string.train_with_friends)))
        // After deletion, looking up the username throws for another user rather than returning a
        // profile.
        assertTrue(runCatching { runBlocking { person("dan").service.user("ana_lifts") } }.isFailure)
    }

    @Test
    fun friendsAreAddedByUsernameAcceptedDeclinedCancelledAndNudged() = launch { model ->
        val ben = person("ben")
        val cara = person("cara")
        val dan = person("dan")
        model.signIn("ana")
        select(Tab.FEED)
        compose.onNodeWithTag("openFriends").performClick()
        // Opens the add dialog, types the name and searches, leaving the result to each caller.
        fun add(username: String) {
            compose.onNodeWithTag("addFriend").performClick()
            compose.onNodeWithTag("addFriendUsername").performTextInput(username)
            compose.onNodeWithTag("addFriendFind").performClick()
        }
        // No one by that name: the error shows.
        add("nobody")
        await(hasText(SocialError.USER_NOT_FOUND.description))
        // Closes the dialog so the next search starts from the friends screen.
        compose.onNodeWithText(app.getString(R.string.done)).performClick()
        for (other in listOf("ben", "cara")) {
            add(other)
            await(hasTestTag("addFriendSend"))
            compose.onNodeWithTag("addFriendSend").performClick()
            await(hasText(app.getString(R.string.sent)))
            compose.onNodeWithText(app.getString(R.string.done)).performClick()
        }
        runBlocking {
            // Ben accepts, Cara declines and Dan sends his own request, all from their own
            // clients.
            ben.service.respond(ben.service.requests().incoming.single().id, true)
            cara.service.respond(cara.service.requests().incoming.single().id, false)
            dan.service.sendRequest("ana")
        }
        refresh(model)
        await(hasTestTag("friend-ben"))
        // Both outgoing requests were answered, one each way, so none stays pending.
        assertTrue(model.social.state.value.requests.outgoing.isEmpty())
        compose.onNodeWithTag("request-dan").assertExists()
        // Dan withdraws his request on the server, and the app learns of it only on the refresh
        // that follows.
        runBlocking { dan.service.cancelRequest(dan.service.requests().outgoing.single().id) }
        refresh(model)
        // The node list is fetched and checked empty, so a missing row passes without raising.
        assertTrue(compose.onAllNodes(hasTestTag("request-dan")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("nudge-ben").performClick()
        await(hasText(app.getString(R.string.nudged_today)))
        // The first entry in Ben's activity is the nudge Ana sent.
        assertEquals(SocialActivity.Kind.NUDGE, runBlocking { ben.service.activity() }.first().kind)
    }

    @Test
    fun feedShowsAFriendsWorkoutToReactToOpenAndSaveAsARoutine() = launch { model ->
        val ben = person("ben")
        model.signIn("ana")
        model.befriend(ben)
        val id = ben.share()
        // Ben accepting is new: the Feed tab's badge counts it until the feed is seen (the bar
        // clears the badge's semantics, so the count is read from the state it draws).
        assertEquals(1, model.social.state.value.badgeCount)
        select(Tab.FEED)
        await(hasTestTag("snapshot-$id"))
        assertEquals(0, model.social.state.value.badgeCount)
        // The button is scrolled into view first, since a node off screen cannot take the click.
        compose.onNodeWithTag("react-$id").performScrollTo().performClick()
        // The server is polled until Ana is the only one who reacted to that workout.
        until { runBlocking { ben.service.myReactions() }[id]?.map { it.username } == listOf("ana") }
        compose.onNodeWithTag("snapshot-$id").performClick()
        await(hasTestTag("snapshotDetail"))
        compose.onNodeWithTag("snapshotMenu").performClick()
        compose.onNodeWithTag("saveAsRoutine").performClick()
        await(hasText(app.getString(R.string.saved_as_routine)))
        // The feed holds just Ben's workout, so its name is the routine name to expect.
        val name = model.social.state.value.feed.single().snapshot.name
        // The routine is saved after the message shows, so the stored data is polled for it.
        until { model.data.value!!.routines.any { it.name == name } }
    }

    @Test
    fun friendProfileShowsWorkoutsAndRemovesReportsAndBlocks() = launch { model ->
        val ben = person("ben")
        val cara = person("cara")
        model.signIn("ana")
        model.befriend(ben)
        model.befriend(cara)
        val id = cara.share()
        select(Tab.FEED)
        compose.onNodeWithTag("openFriends").performClick()
        compose.onNodeWithTag("friend-ben").performClick()
        compose.onNodeWithTag("friendMenu").performClick()
        compose.onNodeWithText(app.getString(R.string.remove_friend)).performClick()
        // The menu item opens a confirmation whose button carries the same text, so the button is
        // matched by role.
        compose.onNode(hasText(app.getString(R.string.remove_friend)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // The removal runs in the background, so the friend list is polled until only Cara
        // remains.
        until { model.social.state.value.friends.map { it.user.username } == listOf("cara") }
        compose.onNodeWithTag("friend-cara").performClick()
        await(hasTestTag("snapshot-$id"))
        compose.onNodeWithTag("friendMenu").performClick()
        compose.onNodeWithTag("friendReport").performClick()
        compose.onNodeWithTag("report-spam").performClick()
        // The report is sent in the background, so the stub's record is polled for.
        until { SocialStub.reports.isNotEmpty() }
        // Each stub report pairs the reporter with the report, and the report must name Cara and
        // the spam reason.
        assertEquals(cara.account.userId to "spam", SocialStub.reports.single().let { it.second.userId to it.second.reason })
        compose.onNodeWithTag("friendMenu").performClick()
        compose.onNodeWithTag("friendBlock").performClick()
        compose.onNodeWithTag("confirmBlock").performClick()
        until { model.social.state.value.blocked.map { it.username } == listOf("cara") }
        assertTrue(model.social.state.value.friends.isEmpty())
        // On the server both friendships are gone: Ben's through removal, Cara's through the
        // block.
        assertTrue(runBlocking { ben.service.friends() + cara.service.friends() }.isEmpty())
    }

    @Test
    fun aFinishedSharedWorkoutReachesTheServerAndFollowsEditsAndDeletion() =
        launch(WorkoutKit.data(settings = AppSettings(onboardingCompleted = true)), Intent().putExtra(MainActivity.EXTRA_OPEN_WORKOUT, true)) { model ->
            val ben = person("ben")
            model.signIn("ana")
            model.befriend(ben)
            // Ben's feed is read as durations, so editing the workout's length shows up as a
            // changed list.
            fun benSees() = runBlocking { ben.service.feed() }.map { it.snapshot.duration }
            compose.onNodeWithTag("primaryAction").performClick()
            compose.onNodeWithTag("finishWorkout").performClick()
            await(hasTestTag("shareWorkout"))
            // Saving from the share step publishes the workout, since sharing is on for a new
            // account.
            compose.onNodeWithTag("saveWorkout").performScrollTo().performClick()
            await(hasTestTag("workoutDetail"))
            until { benSees().size == 1 }
            val shared = benSees()
            // Made longer from its page, the shared copy follows; deleted, it goes.
            compose.onNodeWithTag("workoutMenu").performClick()
            compose.onNodeWithText(app.getString(R.string.edit_workout)).performClick()
            compose.onNodeWithContentDescription(app.getString(R.string.longer)).performClick()
            compose.onNodeWithTag("editorSave").performClick()
            // Still one item but a different duration: the edit updated the shared copy in place
            // instead of adding another.
            until { benSees().let { it.size == 1 && it != shared } }
            compose.onNodeWithTag("workoutMenu").performClick()
            compose.onNodeWithText(app.getString(R.string.delete_workout)).performClick()
            compose.onNodeWithText(app.getString(R.string.delete)).performClick()
            // Deleting the workout removes its shared copy from Ben's feed.
            until { benSees().isEmpty() }
        }

    @Test
    fun anInviteLinkSignsInFirstThenOffersToAddTheFriend() {
        val ben = person("ben")
        // Ana already has an account, but this device is signed out.
        person("ana")
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse(FriendInvite.url("ben")))) { model ->
            await(hasTestTag("signInDialog"))
            compose.onNodeWithTag("signInEmail").performTextInput("ana@example.com")
            compose.onNodeWithTag("signInSendCode").performClick()
            await(hasTestTag("signInCode"))
            compose.onNodeWithTag("signInCode").performTextInput(code)
            compose.onNodeWithTag("signInVerify").performClick()
            // Once signed in, the invite held from the link opens the add-friend dialog, and the
            // send button appears after the dialog itself.
            await(hasTestTag("addFriendDialog"))
            await(hasTestTag("addFriendSend"))
            compose.onNodeWithTag("addFriendSend").performClick()
            await(hasText(app.getString(R.string.sent)))
            // Ben's one incoming request is from Ana, sent through the invite.
            assertEquals(listOf("ana"), runBlocking { ben.service.requests() }.incoming.map { it.from.username })
            assertEquals("ana", model.social.state.value.profile!!.username)
        }
    }
}
