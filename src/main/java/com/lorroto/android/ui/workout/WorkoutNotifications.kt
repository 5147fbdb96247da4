/*
 * Keeps the system notifications of an active workout in step with stored data. sync is the entry
 * point: it asks WorkoutController for the ongoing card, the rest reminder and a list of idle
 * reminders. It compares each with the value it last installed, and only then re-posts the card or
 * sets or cancels the matching AlarmManager alarm. Those last-installed values are shared state
 * guarded by the object's monitor, which the once-a-second ring refresh also takes. Card buttons
 * and alarms are broadcast PendingIntents told apart by request code and action, and clear resets
 * the remembered values so the next sync rebuilds everything.
 */
package com.lorroto.android.ui.workout

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

import com.lorroto.android.MainActivity
import com.lorroto.android.R
import com.lorroto.core.Exercise
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutController.Ongoing
import com.lorroto.core.WorkoutController.PhaseKind
import com.lorroto.core.WorkoutController.Reminder

import java.time.Duration
import java.time.Instant

/**
 * System notifications for a live workout: a persistent "ongoing workout" card
 * and the rest-over and idle check-in reminder alarms, driven by the
 * [WorkoutController] computations.
 *
 * Every scheduling install is **idempotent and diffed** — [sync] re-posts the
 * ongoing notification only when its content changes and reschedules an alarm
 * only when its time changes — so it is safe to call repeatedly.
 */
internal object WorkoutNotifications {
    /**
     * Notification ids: the card, the rest-over notice and the idle check-in go through the one
     * manager, and clear cancels all three.
     */
    const val ONGOING_ID = 7001
    const val REST_ID = 7002
    const val IDLE_ID = 7003

    /**
     * Volatile so a write on one thread is seen by readers on other threads without taking the
     * object's lock.
     */
    @Volatile var appVisible = false

    /**
     * Channel ids; ensureChannels registers all three, the card on a low-importance channel and
     * both reminders on high-importance ones.
     */
    const val CHANNEL_ACTIVE = "workout.active"
    const val CHANNEL_REST = "workout.rest"
    const val CHANNEL_IDLE = "workout.idle"

    /** How many upcoming idle check-ins are scheduled ahead. */
    private const val IDLE_COUNT = 3

    /**
     * Actions of the alarm broadcasts; together with the request code they pick out one alarm, so
     * cancelAlarm must pass the same pair that schedule used.
     */
    const val ACTION_REST = "com.lorroto.workout.REST_OVER"
    const val ACTION_IDLE = "com.lorroto.workout.IDLE"

    /**
     * Extra keys under which alarmIntent stores the reminder's title, body and session id.
     */
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_SESSION = "session"

    // Last scheduled content — the diff keys.
    private var lastOngoing: Ongoing? = null
    /**
     * Compared by equals with each fresh rest reminder; null means no rest alarm is pending.
     */
    private var lastRest: Reminder? = null
    /**
     * Null rather than empty before the first sync, so even an empty first list differs and
     * cancels every idle slot.
     */
    private var lastIdle: List<Reminder>? = null
    /**
     * End of the countdown whose alarm is currently set, or null when no timer-end alarm is
     * pending.
     */
    private var lastTimerEnd: Instant? = null

    /**
     * PendingIntent request codes. Intents that differ only in extras resolve to one
     * PendingIntent, so every separate alarm or button needs its own code or action. Idle slots
     * take 10, 11 and 12, clear of the timer-end code 20 and of the button codes from 30.
     */
    private const val REST_REQUEST = 1
    private const val IDLE_REQUEST = 10 // ..IDLE_REQUEST + IDLE_COUNT - 1
    private const val PRIMARY_REQUEST = 30
    private const val SKIP_REQUEST = 31
    private const val MINUS_REQUEST = 32
    private const val PLUS_REQUEST = 33
    private const val CONTINUE_REQUEST = 34
    private const val SWITCH_REQUEST = 35
    private const val FINISH_REQUEST = 36

    /** Request code of the alarm at the end of a running countdown. */
    private const val TIMER_END_REQUEST = 20

    /** Rasterised once — building an [IconCompat] re-draws the bitmap. */
    private val smallIcon: IconCompat by lazy {
        // Drawn once onto a 96-pixel transparent square in white; the status bar uses only the
        // alpha of a small icon.
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.WHITE }
        canvas.drawRect(26f, 43f, 70f, 53f, paint)
        canvas.drawRoundRect(RectF(16f, 24f, 28f, 72f), 4f, 4f, paint)
        canvas.drawRoundRect(RectF(68f, 24f, 80f, 72f), 4f, 4f, paint)
        canvas.drawRoundRect(RectF(5f, 33f, 15f, 63f), 3f, 3f, paint)
        canvas.drawRoundRect(RectF(81f, 33f, 91f, 63f), 3f, 3f, paint)
        IconCompat.createWithBitmap(bitmap)
    }

    /**
     * Holds the object's lock, so concurrent calls and the ring refresh never interleave their
     * reads and writes of the last-installed values. now drives the card and the idle reminders
     * but is not passed to the rest reminder.
     */
    @Synchronized
    fun sync(
        context: Context,
        data: StoredData,
        library: (String) -> Exercise?,
        name: (String) -> String,
        now: Instant = Instant.now(),
    ) {
        val session = data.active
        if (session == null) {
            // Cancel only what was ever posted.
            if (lastOngoing != null || lastRest != null || !lastIdle.isNullOrEmpty() || lastTimerEnd != null) clear(context)
            return
        }
        // Channels must exist before the card is posted on CHANNEL_ACTIVE.
        ensureChannels(context)
        val ongoing = WorkoutController.ongoing(session, data.settings, library, name, now)
        // lastOngoing advances only after a successful post. When notifications are blocked,
        // postOngoing returns false, so the next sync retries instead of treating the card as
        // shown.
        if (ongoing != lastOngoing && postOngoing(context, ongoing)) {
            lastOngoing = ongoing
            // Keep the progress ring ticking while a countdown runs.
            updateRing(context.applicationContext)
        }

        // An alarm at the end of the running countdown, replaced whenever that end moves.
        val pausedEnd = ongoing.countdownTo
        // Diffed apart from the card: the card can change while the countdown end stays put, and
        // then the alarm is left alone. An end already near or past still fires once, because
        // scheduleAt raises any time to at least a second from now.
        if (pausedEnd != lastTimerEnd) {
            lastTimerEnd = pausedEnd
            if (pausedEnd == null) cancelTimerEnd(context)
            // Fire just past the end.
            else scheduleAt(context, timerEndIntent(context), pausedEnd.toEpochMilli() + 300)
        }

        // An equal reminder leaves the existing alarm untouched and null cancels it. Any other
        // change re-sets the alarm, even a change of text only, and FLAG_UPDATE_CURRENT swaps in
        // the new extras.
        WorkoutController.restReminder(session, data.settings, library, name)
            .let { if (it != lastRest) {
                lastRest = it
                if (it == null) cancelAlarm(context, REST_REQUEST, ACTION_REST)
                else schedule(context, REST_REQUEST, ACTION_REST, it, session.id)
            } }

        // A buffer of upcoming check-ins rather than only the next one; re-schedule
        // when any slot's time or the number of check-ins changes.
        val idleCards = WorkoutController.idleReminders(session, data.settings, now, library, name)
        val idleTimes = idleCards.map { it.at }
        // Only times and count are compared, so a check-in whose text alone changes keeps its old
        // extras. Example: stored times [t1, t2, t3] against new [t1, t2] differ, so slots 0 and 1
        // are re-set and slot 2 is cancelled.
        if (idleTimes != lastIdle?.map { it.at } || idleCards.size != lastIdle?.size) {
            lastIdle = idleCards
            // Every slot up to IDLE_COUNT is visited, so a shorter list cancels the leftover
            // alarms of a longer one.
            for (i in 0 until IDLE_COUNT) {
                val reminder = idleCards.getOrNull(i)
                if (reminder == null) cancelAlarm(context, IDLE_REQUEST + i, ACTION_IDLE)
                else schedule(context, IDLE_REQUEST + i, ACTION_IDLE, reminder, session.id)
            }
        }
    }

    /** Tear down the card and cancel any pending alarm. The scheduling diff is
     *  reset too so the next workout reconciles from scratch. */
    @Synchronized
    fun clear(context: Context) {
        // With the keys reset, the next sync sees every value as new and reinstalls it.
        lastOngoing = null; lastRest = null; lastIdle = null; lastTimerEnd = null
        // Stops any pending ring refresh; a callback that still ran would find lastOngoing changed
        // and stop.
        ringUpdates.removeCallbacksAndMessages(null)
        cancelTimerEnd(context)
        cancelAlarm(context, REST_REQUEST, ACTION_REST)
        for (i in 0 until IDLE_COUNT) cancelAlarm(context, IDLE_REQUEST + i, ACTION_IDLE)
        // Cancelling an id that is not showing has no effect, so all three are cancelled without
        // checks.
        val manager = NotificationManagerCompat.from(context)
        manager.cancel(ONGOING_ID)
        manager.cancel(REST_ID)
        manager.cancel(IDLE_ID)
    }

    /** Remove the "rest is over" notice from the shade. */
    fun dismissRestOver(context: Context) {
        NotificationManagerCompat.from(context).cancel(REST_ID)
    }

    /**
     * True only when posting is allowed. Below Android 13 there is no runtime permission; from 13
     * POST_NOTIFICATIONS must be granted. In both cases the user must not have turned
     * notifications off.
     */
    fun canNotify(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Called on every sync and show: re-creating an existing channel updates its name and
     * description but keeps the importance the user may have changed.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_ACTIVE, context.getString(R.string.channel_active),
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = context.getString(R.string.channel_active_description)
                    setShowBadge(false)
                },
                NotificationChannel(CHANNEL_REST, context.getString(R.string.channel_rest),
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = context.getString(R.string.channel_rest_description)
                },
                NotificationChannel(CHANNEL_IDLE, context.getString(R.string.channel_idle),
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = context.getString(R.string.channel_idle_description)
                },
            ),
        )
    }

    /**
     * Intent that brings MainActivity forward with the workout open, optionally flagged to switch
     * exercise or to finish. If both flags are set, switchExercise decides the request code.
     */
    private fun openApp(
        context: Context,
        switchExercise: Boolean = false,
        finish: Boolean = false,
    ): PendingIntent {
        // SINGLE_TOP delivers to an instance already on top instead of stacking a new one;
        // NEW_TASK is required when starting an activity from outside one.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_OPEN_WORKOUT, true)
            .putExtra(MainActivity.EXTRA_SWITCH_EXERCISE, switchExercise)
            .putExtra(MainActivity.EXTRA_FINISH_WORKOUT, finish)
        // Distinct request codes keep the deep links' PendingIntents, and their
        // extras, apart.
        val request = when {
            switchExercise -> SWITCH_REQUEST
            finish -> FINISH_REQUEST
            else -> 0
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code;
        // FLAG_IMMUTABLE stops the sender's holder from filling in more.
        return PendingIntent.getActivity(context, request, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Builds and posts the persistent card, or returns false and posts nothing when canNotify
     * fails; sync uses the result to decide whether to remember the card.
     */
    private fun postOngoing(context: Context, ongoing: Ongoing, now: Instant = Instant.now()): Boolean {
        if (!canNotify(context)) return false
        val timerEnd = ongoing.countdownTo
        // Sub text adds the plural sets count, chosen by totalSets and filled with doneSets and
        // totalSets, only when the workout has sets; with zero sets it is the workout name alone.
        val collapsedSub = if (ongoing.totalSets > 0) {
            "${ongoing.workoutName} · ${context.resources.getQuantityString(
                R.plurals.x_of_x_sets, ongoing.totalSets, ongoing.doneSets, ongoing.totalSets)}"
        } else ongoing.workoutName
        // The collapsed and expanded layouts are built from the same ongoing and now. Ongoing,
        // silent and alert-once keep the card pinned and quiet across frequent re-posts. when is
        // startedAt with the chronometer on, so the header counts up from the workout's start.
        val builder = NotificationCompat.Builder(context, CHANNEL_ACTIVE)
            .setSmallIcon(smallIcon)
            .setContentTitle(ongoing.title)
            .setContentText(ongoing.text)
            .setSubText(collapsedSub)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(ongoingViews(context, ongoing, now, compact = true))
            .setCustomBigContentView(ongoingViews(context, ongoing, now, compact = false))
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setWhen(ongoing.startedAt.toEpochMilli())
            .setContentIntent(openApp(context))
        // Posting under the same id replaces the previous card in place.
        NotificationManagerCompat.from(context).notify(ONGOING_ID, builder.build())
        return true
    }

    /** The card's remote layout: a ringed countdown with the timer buttons while
     *  a timer runs, otherwise the primary, continue, switch or finish actions. */
    private fun ongoingViews(context: Context, ongoing: Ongoing, now: Instant, compact: Boolean): RemoteViews {
        val layout = if (compact) R.layout.notification_workout_small else R.layout.notification_workout
        val views = RemoteViews(context.packageName, layout)
        views.setTextViewText(R.id.title, ongoing.title)
        views.setTextViewText(R.id.text, ongoing.text)

        val timerEnd = ongoing.countdownTo
        val primary = ongoing.primary
        val primaryVerb = context.getString(
            if (ongoing.primaryStartsTimer) R.string.start else R.string.done,
        )
        // The countdown view, like the ring frame, shows only while a countdown end exists.
        views.setViewVisibility(R.id.countdown, if (timerEnd != null) View.VISIBLE else View.GONE)
        if (timerEnd != null) {
            // Chronometer bases are in elapsedRealtime.
            val remaining = Duration.between(now, timerEnd).toMillis().coerceAtLeast(0)
            // Example: 30 s before timerEnd the base lies 30 000 ms ahead of elapsedRealtime, and
            // the counting-down view reads 0:30; a past end is clamped to 0, so the view never
            // starts below zero.
            views.setChronometer(R.id.countdown, SystemClock.elapsedRealtime() + remaining, null, true)
            views.setChronometerCountDown(R.id.countdown, true)
        }

        val continueTo = ongoing.continueTo

        // Buttons show only without a running countdown and when there is something to do: a
        // primary step, a next block or finishing.
        val hasButtons = timerEnd == null && (primary != null || continueTo != null || ongoing.finished)
        views.setViewVisibility(R.id.actions, if (hasButtons) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.done, if (hasButtons) View.VISIBLE else View.GONE)
        val showSwitch = hasButtons && ongoing.canSwitch
        views.setViewVisibility(R.id.switch_exercise, if (showSwitch) View.VISIBLE else View.GONE)
        if (showSwitch) {
            // With a next block the label is the switch word, otherwise a bare symbol.
            views.setTextViewText(
                R.id.switch_exercise,
                if (continueTo != null) context.getString(R.string.switch_label) else "⇄",
            )
            views.setOnClickPendingIntent(R.id.switch_exercise, openApp(context, switchExercise = true))
        }

        // Branch order sets precedence: the next block is offered only when no primary step
        // remains, and finished outranks a remaining primary step. Every case with hasButtons true
        // matches one branch.
        if (hasButtons && primary == null && continueTo != null) {
            // Nothing of the current block is left: offer the next one.
            views.setTextViewText(
                R.id.done,
                context.getString(
                    if (ongoing.suggestionStarted) R.string.go_back_to_it else R.string.continue_,
                ),
            )
            // Extras carry the target block and the block being left.
            views.setOnClickPendingIntent(R.id.done, action(context, CONTINUE_REQUEST, WorkoutActionReceiver.ACTION_CONTINUE) {
                it.putExtra(WorkoutActionReceiver.EXTRA_BLOCK, continueTo).putExtra(WorkoutActionReceiver.EXTRA_FROM_BLOCK, ongoing.currentBlockId)
            })
        } else if (ongoing.finished && hasButtons) {
            views.setTextViewText(R.id.done, context.getString(R.string.finish_workout))
            views.setOnClickPendingIntent(R.id.done, openApp(context, finish = true))
        } else if (hasButtons && primary != null) {
            views.setTextViewText(
                R.id.done,
                (if (ongoing.primaryStartsTimer) "▶ " else "✓ ") + primaryVerb,
            )
            // set and phase pin the tap to one step, with phase passed by its enum name.
            views.setOnClickPendingIntent(R.id.done, action(context, PRIMARY_REQUEST, WorkoutActionReceiver.ACTION_PRIMARY) {
                it.putExtra(WorkoutActionReceiver.EXTRA_SET, primary.setId).putExtra(WorkoutActionReceiver.EXTRA_PHASE, primary.phase.name)
            })
        }

        // when covers every PhaseKind, so a new phase kind needs a caption here.
        val phaseCaption = when (ongoing.phase) {
            PhaseKind.RESTING -> context.getString(when {
                primary != null -> R.string.rest_next_caps
                // Rest winding down with the next lift ready to switch to.
                ongoing.canSwitch -> R.string.rest_up_next_caps
                else -> R.string.rest_caps
            })
            PhaseKind.TIMING -> context.getString(R.string.hold_caps)
            PhaseKind.LIFTING -> context.getString(when {
                primary != null -> R.string.now_caps
                continueTo != null -> R.string.up_next_caps
                else -> R.string.done_caps
            })
        }
        // In the compact card the caption is prefixed to the title rather than set on its own
        // view.
        if (compact) views.setTextViewText(R.id.title, "$phaseCaption · ${ongoing.title}")
        else views.setTextViewText(R.id.caption, phaseCaption)

        views.setViewVisibility(R.id.ring_frame, if (timerEnd != null) View.VISIBLE else View.GONE)
        // Set even while the ring is hidden; without a countdown the value is 0.
        views.setProgressBar(R.id.ring, RING_STEPS, ringProgress(ongoing, now), false)

        if (!compact) {
            // The timer button row shows only while a timer has been started.
            val started = ongoing.timerStartedAt
            // Keyed on timerStartedAt, not countdownTo, so the row follows whether a timer has
            // been started.
            views.setViewVisibility(R.id.buttons, if (started == null) View.GONE else View.VISIBLE)
            if (started != null) {
                // During a timed hold the button completes the set; otherwise it skips the rest.
                if (ongoing.phase == PhaseKind.TIMING && primary != null) {
                    views.setTextViewText(R.id.skip, context.getString(R.string.done))
                    views.setContentDescription(R.id.skip, context.getString(R.string.done))
                    // Same request code and action as the done button, so both map to one
                    // PendingIntent, and the extras are identical.
                    views.setOnClickPendingIntent(R.id.skip, action(context, PRIMARY_REQUEST, WorkoutActionReceiver.ACTION_PRIMARY) {
                        it.putExtra(WorkoutActionReceiver.EXTRA_SET, primary.setId).putExtra(WorkoutActionReceiver.EXTRA_PHASE, primary.phase.name)
                    })
                } else {
                    views.setTextViewText(R.id.skip, context.getString(R.string.skip))
                    views.setContentDescription(R.id.skip, context.getString(R.string.skip_rest))
                    views.setOnClickPendingIntent(R.id.skip, action(context, SKIP_REQUEST, WorkoutActionReceiver.ACTION_SKIP) {
                        // The timer is identified by its start instant in ISO-8601 text.
                        it.putExtra(WorkoutActionReceiver.EXTRA_TIMER, started.toString())
                    })
                }
                views.setContentDescription(R.id.minus, context.getString(R.string.minus_15_seconds))
                // Minus and plus share an action but not a request code; with one code, the later
                // FLAG_UPDATE_CURRENT would overwrite the first button's seconds extra.
                views.setOnClickPendingIntent(R.id.minus, action(context, MINUS_REQUEST, WorkoutActionReceiver.ACTION_ADJUST) {
                    it.putExtra(WorkoutActionReceiver.EXTRA_TIMER, started.toString()).putExtra(WorkoutActionReceiver.EXTRA_SECONDS, -15.0)
                })
                views.setContentDescription(R.id.plus, context.getString(R.string.plus_15_seconds))
                views.setOnClickPendingIntent(R.id.plus, action(context, PLUS_REQUEST, WorkoutActionReceiver.ACTION_ADJUST) {
                    it.putExtra(WorkoutActionReceiver.EXTRA_TIMER, started.toString()).putExtra(WorkoutActionReceiver.EXTRA_SECONDS, 15.0)
                })
            }
        }
        return views
    }

    /** Resolution of the progress ring. */
    private const val RING_STEPS = 1000

    /** Fraction of the countdown remaining, in [RING_STEPS]ths. Without a
     *  countdown or a positive length the ring is empty. */
    private fun ringProgress(ongoing: Ongoing, now: Instant): Int {
        // Example: 45 s left of a 90 s timer gives 1000 × 0.5 = 500. timerLength is treated as
        // seconds, and clamping makes a length shorter than the time left read as full.
        val end = ongoing.countdownTo ?: return 0
        val length = ongoing.timerLength ?: return 0
        if (length <= 0) return 0
        val remaining = Duration.between(now, end).toMillis().coerceAtLeast(0) / 1000.0
        return (RING_STEPS * (remaining / length)).toInt().coerceIn(0, RING_STEPS)
    }

    /** Re-posts the ongoing card once a second while its countdown runs, as long
     *  as the posted card is still the same one. */
    private val ringUpdates = Handler(Looper.getMainLooper())

    /**
     * Queues one refresh a second from now; each run re-posts the same snapshot with a fresh time
     * and then queues the next.
     */
    private fun updateRing(context: Context) {
        // Dropping earlier callbacks keeps at most one refresh chain alive.
        ringUpdates.removeCallbacksAndMessages(null)
        val snapshot = lastOngoing ?: return
        val end = snapshot.countdownTo ?: return
        ringUpdates.postDelayed({
            synchronized(this) {
                // Identity, not equality: any new card stored by sync ends this chain, and so does
                // reaching the countdown end. this is the object, so this is the same lock the
                // @Synchronized methods take.
                if (lastOngoing !== snapshot || !Instant.now().isBefore(end)) return@postDelayed
                postOngoing(context, snapshot)
                updateRing(context)
            }
        }, 1_000)
    }

    /**
     * Broadcast to WorkoutActionReceiver. fill adds extras before the lookup, so an existing
     * PendingIntent with the same code and action takes them through FLAG_UPDATE_CURRENT.
     */
    private fun action(context: Context, request: Int, name: String, fill: (Intent) -> Unit): PendingIntent {
        val intent = Intent(context, WorkoutActionReceiver::class.java).setAction(name)
        fill(intent)
        return PendingIntent.getBroadcast(context, request, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Carries no extras, so the same PendingIntent serves both to set and to cancel the timer-end
     * alarm.
     */
    private fun timerEndIntent(context: Context): PendingIntent =
        action(context, TIMER_END_REQUEST, WorkoutActionReceiver.ACTION_REFRESH) {}

    private fun cancelTimerEnd(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(timerEndIntent(context))
    }

    /**
     * Post a one-shot high-priority reminder on [channel]; the rest channel's
     * reminders are categorised as alarms.
     */
    fun show(
        context: Context,
        id: Int,
        channel: String,
        title: String,
        body: String,
    ) {
        // Unlike postOngoing, nothing reports a blocked post; the reminder is simply dropped.
        if (!canNotify(context)) return
        ensureChannels(context)
        // PRIORITY_HIGH applies only where channels do not exist; elsewhere the channel's
        // importance governs.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (channel == CHANNEL_REST) NotificationCompat.CATEGORY_ALARM
                else NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    private fun alarmIntent(
        context: Context,
        request: Int,
        action: String,
        reminder: Reminder?,
        sessionId: String?,
    ): PendingIntent {
        // Without a reminder the intent has no extras; it still matches the scheduled one for
        // cancelling, since matching ignores extras.
        val intent = Intent(context, WorkoutAlarmReceiver::class.java).setAction(action)
        if (reminder != null) {
            intent.putExtra(EXTRA_TITLE, reminder.title)
                .putExtra(EXTRA_BODY, reminder.body)
                .putExtra(EXTRA_SESSION, sessionId)
        }
        return PendingIntent.getBroadcast(context, request, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun schedule(context: Context, request: Int, action: String, reminder: Reminder, sessionId: String) =
        scheduleAt(context, alarmIntent(context, request, action, reminder, sessionId), reminder.at.toEpochMilli())

    /** Wall-clock alarms, exact when the platform allows it; a time already due
     *  fires a second from now. */
    private fun scheduleAt(context: Context, intent: PendingIntent, atMillis: Long) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // Example: a reminder due 5 s ago is set for one second from now rather than in the past.
        val triggerAt = maxOf(atMillis, System.currentTimeMillis() + 1_000)
        // Before Android 12 exact alarms need no grant; from 12 they need canScheduleExactAlarms,
        // otherwise an inexact alarm is set.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
        try {
            if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
        } catch (_: SecurityException) {
            // If the grant is withdrawn between the check and the call, an inexact alarm is set
            // instead.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
        }
    }

    private fun cancelAlarm(context: Context, request: Int, action: String) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // The alarm is found by request code and action, the same pair that schedule used.
        alarms.cancel(alarmIntent(context, request, action, null, null))
    }
}
