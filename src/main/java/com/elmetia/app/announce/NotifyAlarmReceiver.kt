/*
 * Handles the alarm for announcement checks and schedules or cancels that alarm. onReceive runs
 * AnnouncementWorker.check on a new thread and holds the broadcast open with goAsync until the
 * check returns. schedule and cancel build the same PendingIntent, so each call replaces or
 * removes the one pending alarm.
 */
package com.elmetia.app.announce

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elmetia.app.util.SafeAlarm

/**
 * Receives the scheduled alarm and runs an announcement check off the main
 * thread.
 */
class NotifyAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored, and no async work is started for them.
        if (intent.action != ACTION) return
        // The pending result must be finished exactly once; the finally block does this even when
        // the check throws.
        val pending = goAsync()
        Thread {
            try {
                AnnouncementWorker.check(context, AnnounceConfig.url)
            } catch (_: Throwable) {
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION = "com.elmetia.app.NOTIFY_HELD"
        /**
         * A fixed request code, component and action make every call resolve to the same
         * PendingIntent, which is what lets cancel match an alarm set by schedule.
         */
        private fun pi(context: Context) = PendingIntent.getBroadcast(
            context, 7411, Intent(context, NotifyAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /** Replaces any pending alarm with one at [atMs]. Failures are swallowed. */
        fun schedule(context: Context, atMs: Long) = runCatching {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            SafeAlarm.set(context, am, atMs, pi(context), false)
            Unit
        }.let {}

        /**
         * Any failure to cancel is swallowed, and the result is discarded just as in schedule.
         */
        fun cancel(context: Context) = runCatching {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(context))
        }.let {}
    }
}
