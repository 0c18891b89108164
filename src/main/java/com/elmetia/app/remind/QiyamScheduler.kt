/*
 * Keeps one daily broadcast alarm to QiyamReceiver set for the coming local midnight while the
 * qiyam setting is on. Each method rebuilds the same PendingIntent from one request code and
 * action, so schedule, cancel and isScheduled all refer to the same alarm. ensure is the usual
 * entry point: it cancels when the setting is off, and calls schedule only when no matching
 * PendingIntent exists. schedule cancels first, then checks the setting again before handing the
 * alarm to SafeAlarm.
 */
package com.elmetia.app.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.util.SafeAlarm
import java.util.Calendar

object QiyamScheduler {
    const val AYAH_KEY = "remote_ayah_furqan_64"
    const val ACTION = "com.elmetia.app.QIYAM"
    /**
     * Together with ACTION, this request code identifies the alarm, so changing it would leave an
     * alarm already set under the old code uncancelled.
     */
    private const val CODE = 7002
    const val REPEAT = 1

    /**
     * FLAG_IMMUTABLE is always added to the caller's flags, and isScheduled passes FLAG_NO_CREATE
     * so it can look the alarm up without creating it.
     */
    private fun pi(context: Context, flags: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent? =
        PendingIntent.getBroadcast(
            context, CODE,
            Intent(context, QiyamReceiver::class.java).setAction(ACTION),
            flags or PendingIntent.FLAG_IMMUTABLE
        )

    /** أول تشغيل عند منتصف الليل (00:00) التالي. */
    fun nextMidnight(now: Long): Long =
        Calendar.getInstance().apply {
            // Example: at 22:30 on the 5th, adding a day gives 22:30 on the 6th, and clearing the
            // time gives 00:00 on the 6th. At exactly 00:00 the result is the following midnight,
            // never now.
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    fun schedule(context: Context) {
        // Any failure, including a missing service, is swallowed, so callers never see an
        // exception.
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val p = pi(context) ?: return
            // إلغاء ما قد يكون مُجدوَلًا بالمعرّف نفسه.
            am.cancel(p)
            val s = SettingsStore(context)
            if (!s.qiyamEnabled) return
            val trigger = nextMidnight(System.currentTimeMillis())
            SafeAlarm.set(context, am, trigger, p, alarmClock = true)
        } catch (_: Throwable) {}
    }

    fun cancel(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val p = pi(context) ?: return
            am.cancel(p)
            p.cancel()
        } catch (_: Throwable) {}
    }

    fun isScheduled(context: Context): Boolean =
        pi(context, PendingIntent.FLAG_NO_CREATE) != null

    /** يضمن وجود الإنذار إن كان مفعّلًا، ويلغيه إن لم يكن. */
    fun ensure(context: Context) {
        val s = SettingsStore(context)
        if (!s.qiyamEnabled) {
            cancel(context)
            return
        }
        if (!isScheduled(context)) schedule(context)
    }
}
