/*
 * Keeps at most one voice tick alarm aimed at VoiceAlarmReceiver. Scheduling, cancelling and the
 * existence check all build the same PendingIntent (same receiver, action and request code 7001),
 * so they all refer to that one alarm. When the reminder is off, scheduling cancels the alarm. For
 * intervals of 15 minutes or more it returns and leaves any alarm alone. For shorter intervals it
 * replaces any pending alarm with one set an interval from now. The async variants queue their
 * work on one background thread, so calls run one at a time in submission order.
 */
package com.elmetia.app.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.elmetia.app.util.SafeAlarm
import java.util.concurrent.Executors

/**
 * Schedules the voice reminder "tick" broadcast through [SafeAlarm] while the
 * voice reminder is enabled and its interval is under 15 minutes. Errors are
 * caught locally instead of letting them bubble up.
 */
object VoiceAlarmScheduler {

    /**
     * A single thread means scheduleAsync and cancelAsync jobs never overlap, and a cancel queued
     * after a schedule always runs after it.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()
    const val ACTION = "com.elmetia.app.VOICE_TICK"

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent instead of making a second one, so
     * cancel and SafeAlarm.set act on the same alarm that isScheduled looks for.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, VoiceAlarmReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            context, 7001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun isScheduled(context: Context): Boolean {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating one. The Intent and
        // request code (and FLAG_ONE_SHOT) must match pendingIntent exactly, or this would always report false.
        val pi = PendingIntent.getBroadcast(
            context, 7001,
            Intent(context, VoiceAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        return pi != null
    }

    /** Reschedule straight away, on the calling thread. */
    fun schedule(context: Context) { try { scheduleInner(context) } catch (_: Exception) {} }

    /** Same, but runs off the calling thread. */
    fun scheduleAsync(context: Context) {
        // Only the application context is captured, so a queued job never holds on to an Activity
        // or Service.
        val app = context.applicationContext
        backgroundExecutor.execute { runCatching { schedule(app) } }
    }

    fun cancelAsync(context: Context) {
        val app = context.applicationContext
        backgroundExecutor.execute { runCatching { cancel(app) } }
    }

    fun statusText(context: Context): String {
        // Any exception while reading settings or the alarm gives the fixed fallback message.
        return runCatching {
            val store = com.elmetia.app.data.SettingsStore(context)
            val sdf = java.text.SimpleDateFormat("d MMM · h:mm a", java.util.Locale("ar", "EG"))
            // This is the phone's next alarm clock from any app, not this alarm. The suffix is
            // empty when there is none or the lookup throws.
            val nextStr = runCatching {
                (context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)
                    .nextAlarmClock?.triggerTime
            }.getOrNull()?.let { " · أقرب منبّه ساعة على الهاتف: ${sdf.format(java.util.Date(it))}" } ?: ""
            // Branch order matters. Example: enabled, interval 10, no matching PendingIntent gives
            // the third message; interval 30 always gives the last, whatever is scheduled.
            when {
                !store.voiceEnabled -> "التذكير الصوتي مغلق، فلا يوجد منبّه مسجّل."
                store.voiceIntervalMinutes < 15 && isScheduled(context) -> "مسجّل (كل ${store.voiceIntervalMinutes} دقيقة)$nextStr"
                store.voiceIntervalMinutes < 15 -> "لا يوجد منبّه مسجّل للفاصل — يجب تسجيله من جديد."
                else -> "التذكير على جدولة النظام كل ${store.voiceIntervalMinutes} دقيقة، ولا يوجد منبّه منفصل."
            }
        }.getOrDefault("مقدرتش أقرا حالة المنبّه.")
    }

    private fun scheduleInner(context: Context) {
        val store = com.elmetia.app.data.SettingsStore(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (!store.voiceEnabled) {
            val pi = pendingIntent(context)
            am.cancel(pi)
            pi.cancel()
            return
        }

        // Intervals of 15 minutes or more are left to the system schedule.
        if (store.voiceIntervalMinutes >= 15) {
            return
        }

        // Example: an interval of 5 gives now + 300,000 ms.
        val triggerAt = System.currentTimeMillis() + store.voiceIntervalMinutes * 60_000L
        // Cancelling first lets the new trigger replace the old one rather than sit beside it.
        am.cancel(pendingIntent(context))
        SafeAlarm.set(context, am, triggerAt, pendingIntent(context), true)
    }

    /** Schedules a single tick at the absolute time [atMs]. */
    fun scheduleAt(context: Context, atMs: Long): Int = runCatching {
        // This uses the same PendingIntent, so it replaces any pending interval tick. It returns
        // SafeAlarm.set's result, or 0 if any step throws.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        SafeAlarm.set(context, am, atMs, pendingIntent(context), true)
    }.getOrDefault(0)

    fun cancel(context: Context) {
        // Failures are swallowed, so a cancel with nothing pending is harmless.
        runCatching {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = pendingIntent(context)
            am.cancel(pi)
            pi.cancel()
        }
    }
}
