/*
 * Schedules an alarm by trying progressively weaker AlarmManager calls until one is accepted, and
 * starts activities without throwing.
 */
package com.elmetia.app.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.elmetia.app.ui.MainActivity

object SafeAlarm {
    // Returns which scheduling tier succeeded (1..4), or 0 if all failed.
    fun set(context: Context, am: AlarmManager, at: Long, pi: PendingIntent, alarmClock: Boolean): Int {
        if (alarmClock) {
            try {
                // Request code 4242 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the
                // alarm-clock info, which the system can use to open MainActivity.
                val openMain = PendingIntent.getActivity(
                    context, 4242, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                am.setAlarmClock(AlarmManager.AlarmClockInfo(at, openMain), pi)
                return 1
            } catch (_: Throwable) {}
        }
        try {
            // From Android 12 (S) on, exact alarms need canScheduleExactAlarms; without it this
            // tier is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                return 2
            }
        } catch (_: Throwable) {}
        try {
            // This alarm is inexact but may still fire during Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            return 3
        } catch (_: Throwable) {}
        return try {
            am.set(AlarmManager.RTC_WAKEUP, at, pi)
            4
        } catch (_: Throwable) {
            0
        }
    }

    fun start(context: Context, intent: Intent): Boolean = try {
        // Starting an activity from a non-Activity context needs the new-task flag, and a failed
        // launch returns false instead of throwing.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (_: Throwable) { false }
}
