/*
 * Checks under Robolectric how the ongoing workout card, its action broadcasts and the rest, idle
 * and refresh alarms behave, by reading the shadowed NotificationManager and AlarmManager. Each
 * test builds a StoredData through WorkoutKit and calls WorkoutNotifications.sync to post the card
 * and schedule alarms. It then sends taps to WorkoutActionReceiver or fires alarms, and pumps the
 * main looper until the posted state changes. Card text is compared with WorkoutController.ongoing
 * for the resulting data, so the notification is tied to the engine's text rather than to fixed
 * strings. The receiver's liveModel and the appVisible flag live on objects, so they are reset
 * after each test.
 */
package com.lorroto.android.ui.workout

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.lorroto.android.ui.workout.WorkoutKit.active
import com.lorroto.android.ui.workout.WorkoutKit.app
import com.lorroto.android.ui.workout.WorkoutKit.await
import com.lorroto.android.ui.workout.WorkoutKit.library
import com.lorroto.android.ui.workout.WorkoutKit.name
import com.lorroto.android.ui.workout.WorkoutKit.store
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutPhase
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WorkoutNotificationTest {
    /**
     * Getters, not stored values, so the shadow service is looked up again on every access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Null when nothing is posted under ONGOING_ID; the tests compare this object by identity to
     * notice a repost.
     */
    private val card: Notification? get() = notifications.getNotification(WorkoutNotifications.ONGOING_ID)

    /**
     * Reads the action of the intent saved in an alarm's PendingIntent, which is how alarms are
     * told apart here.
     */
    private fun ShadowAlarmManager.ScheduledAlarm.action(): String? = shadowOf(operation).savedIntent.action
    /**
     * All scheduled alarms that broadcast [action]; an empty list means the alarm was cancelled or
     * never set.
     */
    private fun scheduled(action: String) = alarms.scheduledAlarms.filter { it.action() == action }

    /** The text the card must show for [data]'s workout. */
    private fun expectedText(data: StoredData) =
        WorkoutController.ongoing(data.active!!, data.settings, library.lookup, name).text

    /**
     * An explicit broadcast to WorkoutActionReceiver, as a notification button sends it; [fill]
     * adds the extras.
     */
    private fun tap(action: String, fill: Intent.() -> Unit) =
        app.sendBroadcast(Intent(app, WorkoutActionReceiver::class.java).setAction(action).apply(fill))

    @Before
    fun grant() {
        // Posting notifications needs this runtime permission; without it sync posts no card (see
        // the blocked test below).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Starts from an empty shade so a card left by another test is never taken for a repost.
        WorkoutNotifications.clear(app)
    }

    @After
    fun reset() {
        // Without a model link, later tests take the path where the receiver works on the store
        // alone.
        WorkoutActionReceiver.liveModel = null
        WorkoutNotifications.appVisible = false
        WorkoutNotifications.clear(app)
    }

    @Test
    fun withoutTheAppATapUpdatesTheStoreAndRepostsTheCard() {
        val data = WorkoutKit.data()
        store().save(data)
        WorkoutNotifications.sync(app, data, library.lookup, name)
        val before = card
        // The first planned bench set, which the tap completes.
        val set = data.active!!.blocks[0].exercises[0].sets[0]

        // The phase extra names the phase the button was shown for, here the lifting phase the
        // workout opened in.
        tap(WorkoutActionReceiver.ACTION_PRIMARY) { putExtra(WorkoutActionReceiver.EXTRA_SET, set.id).putExtra(WorkoutActionReceiver.EXTRA_PHASE, "LIFTING") }
        // A new Notification object under the same id means the card was posted again.
        await { card !== before }

        val saved = store().load()
        assertTrue(saved.active!!.blocks[0].exercises[0].sets[0].isCompleted)
        assertTrue(saved.active!!.phase is WorkoutPhase.Resting)
        assertEquals(expectedText(saved), card!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The rest it started is announced when it runs out.
        await { scheduled(WorkoutNotifications.ACTION_REST).size == 1 }
    }

    @Test
    fun withTheAppOpenATapGoesThroughTheModelAndTheRestAlarmsGo() {
        val model = WorkoutKit.model(WorkoutKit.resting())
        WorkoutActionReceiver.liveModel = WeakReference(model)
        WorkoutNotifications.sync(app, model.data.value!!, model.library.lookup, model::name)
        val before = card
        // The resting data already has its rest-over alarm once sync has run.
        assertEquals(1, scheduled(WorkoutNotifications.ACTION_REST).size)
        // The skip tap carries the start of the running timer as text.
        val timer = WorkoutController.timerStart(model.active)!!

        tap(WorkoutActionReceiver.ACTION_SKIP) { putExtra(WorkoutActionReceiver.EXTRA_TIMER, timer.toString()) }
        await { card !== before }

        assertEquals(WorkoutPhase.Lifting, model.active.phase)
        assertEquals(WorkoutPhase.Lifting, store().load().active!!.phase)
        assertTrue(model.active.restLogs.single().skipped)
        // Both the rest-over alarm and the refresh alarm are gone once the rest is skipped.
        assertTrue(scheduled(WorkoutNotifications.ACTION_REST).isEmpty())
        assertTrue(scheduled(WorkoutActionReceiver.ACTION_REFRESH).isEmpty())
        assertEquals(expectedText(model.data.value!!), card!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun endingTheWorkoutCancelsTheCountdownAlarmAlsoWithNotificationsBlocked() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Rest notifications off and an idle interval of zero leave the refresh alarm as the one
        // under test.
        val data = WorkoutKit.resting().let { it.copy(settings = it.settings.copy(restNotifications = false, idleReminderMinutes = 0)) }
        WorkoutNotifications.sync(app, data, library.lookup, name)
        assertNull(card)
        assertEquals(1, scheduled(WorkoutActionReceiver.ACTION_REFRESH).size)
        // Clearing active is how the data looks once the workout has ended.
        WorkoutNotifications.sync(app, data.copy(active = null), library.lookup, name)
        assertTrue(scheduled(WorkoutActionReceiver.ACTION_REFRESH).isEmpty())
    }

    @Test
    fun restOverAndIdleAlarmsAreScheduledAndPostTheirReminders() {
        // The rest-over alarm fires exactly when the rest timer ends, and three idle alarms follow
        // it; firing them posts the rest and idle notifications.
        val data = WorkoutKit.resting()
        WorkoutNotifications.sync(app, data, library.lookup, name)
        val endsAt = (data.active!!.phase as WorkoutPhase.Resting).timer.endsAt
        val rest = scheduled(WorkoutNotifications.ACTION_REST).single()
        assertEquals(endsAt.toEpochMilli(), rest.triggerAtMs)
        // Idle check-ins every 5 minutes from the end of the rest.
        assertEquals(listOf(300L, 600L, 900L).map { endsAt.plusSeconds(it).toEpochMilli() },
            scheduled(WorkoutNotifications.ACTION_IDLE).map { it.triggerAtMs }.sorted())

        // While the app is in front the rest-over notice is left to the app's own vibration.
        WorkoutNotifications.appVisible = true
        // Sends the broadcast without the alarm manager; idling the main looper delivers it at
        // once.
        rest.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(WorkoutNotifications.REST_ID))
        WorkoutNotifications.appVisible = false
        // fireAlarm runs the same broadcast again, this time with the app in the background.
        alarms.fireAlarm(rest)
        await { notifications.getNotification(WorkoutNotifications.REST_ID) != null }
        // The expected title comes from the engine's rest reminder for the same data.
        val reminder = WorkoutController.restReminder(data.active, data.settings, library.lookup, name)!!
        assertEquals(reminder.title, notifications.getNotification(WorkoutNotifications.REST_ID).extras.getString(Notification.EXTRA_TITLE))

        // Any one idle alarm is enough to post the idle reminder on its own channel.
        alarms.fireAlarm(scheduled(WorkoutNotifications.ACTION_IDLE).first())
        await { notifications.getNotification(WorkoutNotifications.IDLE_ID) != null }
        assertEquals(WorkoutNotifications.CHANNEL_IDLE, notifications.getNotification(WorkoutNotifications.IDLE_ID).channelId)
    }
}
