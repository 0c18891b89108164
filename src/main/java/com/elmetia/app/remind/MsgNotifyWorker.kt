package com.elmetia.app.remind

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.elmetia.app.R
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.MessagesActivity
import com.elmetia.app.util.NotifIcon

import java.util.concurrent.TimeUnit

/**
 * Background "رسائل خاصة جديدة" notifier.
 *
 * Polls the message threads every 15 min and posts a notification when the
 * total of unread private messages grows.
 *
 *   Unregistered ⇒ no request.
 *   One call per tick.
 *   Only notifies when the unread total GROWS; clears the notification at zero.
 *   All failures swallowed (never throw, never retry).
 */
class MsgNotifyWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        try {
            if (!UsersApi.isRegistered(ctx)) return Result.success() // no id → no call
            val threads = UsersApi.threads(ctx) ?: return Result.success()

            var total = 0
            var maxUnread = 0
            var maxName: String? = null
            for (i in 0 until threads.length()) {
                val t = threads.optJSONObject(i) ?: continue
                val u = t.optInt("unread", 0)
                if (u <= 0) continue
                total += u
                if (u > maxUnread) {
                    maxUnread = u
                    maxName = UsersApi.clean(t.optString("name", ""))
                }
            }

            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val notifiedTotal = prefs.getInt("notified_total", 0)

            if (total <= 0) {
                // Nothing unread — clear the pending-message banner.
                prefs.edit().putInt("notified_total", 0).apply()
                clear(ctx)
                return Result.success()
            }
            if (total <= notifiedTotal) {
                // Nothing new since the last ping (count didn't grow) — don't re-ping.
                if (total < notifiedTotal) prefs.edit().putInt("notified_total", total).apply()
                return Result.success()
            }

            // New unread private messages beyond what we already notified.
            NotificationHelper.ensureChannel(ctx)

            val open = PendingIntent.getActivity(
                ctx, NOTIF_ID,
                Intent(ctx, MessagesActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val title = if (maxUnread == total && maxName != null)
                "رسالة خاصة من $maxName" else "عندك $total رسائل خاصة جديدة"
            val text = if (maxUnread == total && maxName != null)
                "وصلتك رسالة خاصة — افتح «الرسايل» لتقرأها."
                else "افتح «الرسايل» لقراءتها. الرسائل خاصتك وحدك."

            val notif = NotificationCompat.Builder(ctx, NotificationHelper.textChannelFor(ctx))
                .setSmallIcon(R.drawable.ic_notif_msg)
                .setLargeIcon(NotifIcon.large(ctx))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()

            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            runCatching { nm.notify(NOTIF_ID, notif) }
            prefs.edit().putInt("notified_total", total).apply()
        } catch (_: Throwable) {
            // Never retry or throw.
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "msg_notify_check"
        const val NOTIF_ID = 7711
        private const val PREFS = "msg_notify"

        /** Idempotent — KEEP leaves an already-scheduled job untouched. */
        fun ensure(ctx: Context) {
            try {
                val req = PeriodicWorkRequestBuilder<MsgNotifyWorker>(15, TimeUnit.MINUTES)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (_: Throwable) {
                // Never rethrow.
            }
        }

        /** Dismiss the pending-message notification (unread reached zero). */
        fun clear(ctx: Context) {
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID)
            } catch (_: Throwable) {}
        }
    }
}
