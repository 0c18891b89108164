/*
 * Polls the pending friend requests from UsersApi as periodic background work and posts one
 * notification that opens FriendsActivity when their count rises above the count already notified.
 * That count is kept as "notified_total" in the "friend_notify" preferences: doWork reads it,
 * compares it with the fresh total and writes it back after posting. It lowers the stored count
 * when requests drop, and resets it to zero and calls clear when none are pending. ensure enqueues
 * the unique 15-minute job and clear cancels the notification by NOTIF_ID. Every path returns
 * success, so a failed run is never retried.
 */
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
import com.elmetia.app.ui.FriendsActivity
import com.elmetia.app.util.NotifIcon

import java.util.concurrent.TimeUnit

/**
 * Background "طلبات صداقة جديدة" notifier.
 *
 * Polls the pending friend requests every 15 min and posts a notification
 * when their count grows beyond what was already notified.
 *
 *   Unregistered ⇒ no request.
 *   One call per tick.
 *   Clears the notification when the request list empties.
 */
class FriendNotifyWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        try {
            if (!UsersApi.isRegistered(ctx)) return Result.success() // no id → no call
            // A null list ends the run and leaves the stored count unchanged.
            val list = UsersApi.friendRequests(ctx) ?: return Result.success()
            val total = list.length()
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val notifiedTotal = prefs.getInt("notified_total", 0)

            if (total <= 0) {
                // Nothing pending — clear the pending banner.
                prefs.edit().putInt("notified_total", 0).apply()
                clear(ctx)
                return Result.success()
            }
            // With 3 already notified, a total of 2 stores 2, so a later rise back to 3 pings
            // again, while an equal total does nothing.
            if (total <= notifiedTotal) {
                if (total < notifiedTotal) prefs.edit().putInt("notified_total", total).apply()
                return Result.success() // already notified for these — don't re-ping
            }

            var name: String? = null
            // The name comes from the first request only and is used only when the total is 1; if
            // reading it throws, name stays null and the generic count wording is used.
            try { name = UsersApi.clean(list.optJSONObject(0)?.optString("name", "")) }
            catch (_: Throwable) {}

            NotificationHelper.ensureChannel(ctx)

            // Using NOTIF_ID as the request code with FLAG_UPDATE_CURRENT makes each run reuse one
            // PendingIntent instead of adding new ones.
            val open = PendingIntent.getActivity(
                ctx, NOTIF_ID,
                Intent(ctx, FriendsActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val title = if (total == 1 && name != null) "طلب صداقة من $name"
                        else "عندك $total طلبات صداقة"
            val text = if (total == 1 && name != null)
                "$name أرسل لك طلب صداقة — افتح «أصدقائي» للموافقة أو الرفض."
                else "افتح «أصدقائي» للموافقة أو الرفض."

            val notif = NotificationCompat.Builder(ctx, NotificationHelper.textChannelFor(ctx))
                .setSmallIcon(R.drawable.ic_notif_friend)
                .setLargeIcon(NotifIcon.large(ctx))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()

            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            runCatching { nm.notify(NOTIF_ID, notif) }
            // The total is stored even when notify failed, so the same count is not posted again
            // on the next run.
            prefs.edit().putInt("notified_total", total).apply()
        } catch (_: Throwable) {
            // Never retry or throw.
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "friend_notify_check"
        const val NOTIF_ID = 7712
        private const val PREFS = "friend_notify"

        /** Idempotent — KEEP leaves an already-scheduled job untouched. */
        fun ensure(ctx: Context) {
            try {
                // No initial delay is set, so the first check can run soon after enqueueing.
                val req = PeriodicWorkRequestBuilder<FriendNotifyWorker>(15, TimeUnit.MINUTES).build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (_: Throwable) {
                // Never rethrow.
            }
        }

        /** Dismiss the pending-request notification (requests reached zero). */
        fun clear(ctx: Context) {
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID)
            } catch (_: Throwable) {}
        }
    }
}
