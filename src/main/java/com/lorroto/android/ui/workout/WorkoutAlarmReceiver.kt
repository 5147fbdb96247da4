package com.lorroto.android.ui.workout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the rest-over and idle check-in alarms that [WorkoutNotifications.sync] schedules and
 * posts the reminder they carry. The rest-over notice is left out while the app is visible (the
 * app vibrates instead), and an alarm of a workout the live model no longer has is dropped.
 */
class WorkoutAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(WorkoutNotifications.EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(WorkoutNotifications.EXTRA_BODY).orEmpty()
        val data = WorkoutActionReceiver.liveModel?.get()?.data?.value
        if (data != null && data.active?.id != intent.getStringExtra(WorkoutNotifications.EXTRA_SESSION)) return
        when (intent.action) {
            WorkoutNotifications.ACTION_REST -> if (!WorkoutNotifications.appVisible) {
                WorkoutNotifications.show(context, WorkoutNotifications.REST_ID, WorkoutNotifications.CHANNEL_REST, title, body)
            }
            WorkoutNotifications.ACTION_IDLE ->
                WorkoutNotifications.show(context, WorkoutNotifications.IDLE_ID, WorkoutNotifications.CHANNEL_IDLE, title, body)
        }
    }
}
