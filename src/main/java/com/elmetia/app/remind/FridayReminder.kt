/*
 * The Friday voice: one alarm at 10:00 on the coming Friday while the setting is on. Its receiver
 * plays the Friday clip and arms the next Friday.
 */
package com.elmetia.app.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.util.SafeAlarm
import java.util.Calendar

object FridayReminder {
    const val ACTION = "com.elmetia.app.FRIDAY"
    private const val CODE = 7004
    private const val HOUR = 10

    private fun pi(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, CODE, Intent(context, Receiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** The next Friday 10:00 strictly after [nowMs]. */
    fun nextAt(nowMs: Long): Long = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, HOUR); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        while (get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY || timeInMillis <= nowMs) add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis

    /** Arms the alarm while the setting is on, and removes it when it is off. */
    fun ensure(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(context))
        if (!SettingsStore(context).fridayEnabled) return
        SafeAlarm.set(context, am, nextAt(System.currentTimeMillis()), pi(context), false)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                if (intent?.action != ACTION) return
                if (SettingsStore(context).fridayEnabled)
                    VoiceClips.find(context, "friday_1")?.let { VoicePlayService.playOrFallback(context, it) }
                ensure(context)
            } catch (_: Throwable) {}
        }
    }
}
