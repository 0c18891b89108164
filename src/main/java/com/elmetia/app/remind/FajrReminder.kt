/*
 * The Fajr wake-up voice: one alarm ten minutes after the coming Fajr while the setting is on,
 * with the chosen voice ("saba" or the default "kuwait"). Its receiver plays it, tells of the
 * Fajr contacts list when that is on, and arms the next day.
 */
package com.elmetia.app.remind

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.PrayerCalc
import com.elmetia.app.prayer.resolvePrayerTarget
import com.elmetia.app.ui.FajrCallActivity
import com.elmetia.app.ui.FajrContacts
import com.elmetia.app.util.SafeAlarm
import java.util.Calendar

object FajrReminder {
    const val ACTION = "com.elmetia.app.FAJR"
    private const val CODE = 7005
    private const val AFTER_MS = 10 * 60_000L

    private fun pi(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, CODE, Intent(context, Receiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** The clip of the chosen Fajr voice. */
    fun clipKey(sound: String): String = if (sound == "saba") "fajr_saba" else "fajr_1"

    /** Ten minutes after the first Fajr (today, tomorrow or the day after) that is still ahead. */
    fun nextAt(context: Context, nowMs: Long): Long {
        val t = resolvePrayerTarget(context, SettingsStore(context))
        for (d in 0..2) {
            val cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(t.tz)).apply {
                timeInMillis = nowMs; add(Calendar.DAY_OF_YEAR, d)
            }
            val day = PrayerCalc.compute(t.lat, t.lng, t.tz, t.method, false,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
            val at = day.fajr.time + AFTER_MS
            if (at > nowMs) return at
        }
        return nowMs + 24L * 60L * 60_000L
    }

    /** Arms the alarm while the setting is on, and removes it when it is off. */
    fun schedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(context))
        if (!SettingsStore(context).fajrRemindEnabled) return
        SafeAlarm.set(context, am, nextAt(context, System.currentTimeMillis()), pi(context), true)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                if (intent?.action != ACTION) return
                val s = SettingsStore(context)
                if (s.fajrRemindEnabled)
                    VoiceClips.find(context, clipKey(s.fajrSound))?.let { VoicePlayService.playOrFallback(context, it) }
                if (FajrContacts.enabled(context) && FajrContacts.list(context).isNotEmpty()) postCallList(context)
                schedule(context)
            } catch (_: Throwable) {}
        }

        private fun postCallList(ctx: Context) {
            NotificationHelper.ensureChannel(ctx)
            val open = PendingIntent.getActivity(ctx, CODE,
                Intent(ctx, FajrCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, NotificationHelper.textChannelFor(ctx))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("قائمة الفجر")
                .setContentText("صلِّ الفجر، ثم اتصل بمن في قائمتك ليقوموا لها.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            runCatching { nm.notify(CODE, n) }
        }
    }
}
