/*
 * Polls an HTTPS announcements feed through an hourly WorkManager job, turns eligible entries into
 * notifications, and remembers which ids have already alerted. schedule enqueues or cancels the
 * unique periodic job based on the setting and on AnnounceConfig.url, and doWork runs check. check
 * fetches and parses the feed, caches the in-app items, updates the widget's dhikr text, preloads
 * images, and then posts the entries that are due. Runs share state through the "announcements"
 * SharedPreferences, which hold the "seen" id set and "widget_dhikr". Entries that are not yet due
 * or outside their window are held, and the earliest hold time goes to NotifyAlarmReceiver.
 */
package com.elmetia.app.announce

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.NextPrayerWidget
import com.elmetia.app.remind.VoiceReminderWorker
import com.elmetia.app.remind.VoiceWindows
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.update.AppUpdate
import com.elmetia.app.util.NotifIcon
import com.elmetia.app.util.Servers
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Periodically checks the remote announcements feed (see [AnnounceConfig]). */
class AnnouncementWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // Failures inside check are swallowed and the run always reports success, so WorkManager
        // never retries with backoff; the next attempt is the next hourly period.
        runCatching { check(applicationContext, AnnounceConfig.url) }
        return Result.success()
    }

    companion object {
        const val CHANNEL_ID = "announcements"
        /**
         * schedule and cancel both use this name, so they always address the same periodic job.
         */
        const val WORK_NAME = "elmetia_announcements"

        /** The running-app versionCode (long on API 28+). */
        fun versionCodeOf(context: Context): Int = runCatching {
            // If the lookup throws, the result is 0, and Announcements.parse then receives 0.
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        }.getOrDefault(0)

        fun schedule(context: Context) {
            runCatching {
                val wm = WorkManager.getInstance(context)
                // Disabling the setting or having no configured url cancels any existing job, so
                // calling schedule again after a settings change is enough to apply it.
                if (!SettingsStore(context).announcementsEnabled || AnnounceConfig.url == null) {
                    wm.cancelUniqueWork(WORK_NAME)
                    return@runCatching
                }
                val req = PeriodicWorkRequestBuilder<AnnouncementWorker>(1, TimeUnit.HOURS).build()
                // KEEP leaves an already enqueued job and its timing alone, so repeated schedule
                // calls don't restart the hourly period.
                wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            }
        }

        fun cancel(context: Context) {
            runCatching {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            }
        }

        /** HTTPS-only fetch; null on any failure (never throws). */
        fun fetch(url: String): String? = runCatching {
            if (!url.startsWith("https://")) return null
            val conn = (URL(Servers.url(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000; instanceFollowRedirects = true
            }
            try {
                // Any status other than 200, including other 2xx codes, yields null.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.use { it.readBytes() }
                // A body of exactly 65,536 bytes is accepted, and one byte more yields null.
                if (body.size > 65_536) return null  // guard: this is a small JSON feed
                String(body, Charsets.UTF_8)
            } finally {
                // Errors from disconnect are ignored, so they cannot turn a successful read into
                // null.
                runCatching { conn.disconnect() }
            }
        }.getOrNull()

        /** Bounded HTTPS fetch for an announcement image; null on any failure
         *  (never throws). Feed-controlled URL → same https-only guard as
         *  [fetch], plus a size cap of [max] bytes. */
        fun fetchBytes(url: String, max: Int): ByteArray? = runCatching {
            if (!url.startsWith("https://")) return null
            val conn = (URL(Servers.url(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 15_000; instanceFollowRedirects = true
            }
            try {
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.use { it.readBytes() }
                // A body exactly max bytes long is returned; max + 1 bytes yields null.
                if (body.size > max) null else body
            } finally {
                runCatching { conn.disconnect() }
            }
        }.getOrNull()

        /** One full check: fetch the feed ([json] wins; null ⇒ fetch [url]),
         *  parse it, present the unseen and eligible ones, apply pushed stops,
         *  and reschedule the time/voice-window holds from one read of the
         *  window. Returns the number of notifications shown.
         *  [now]/[currentWindow] are injectable. Off → no-op. */
        fun check(
            context: Context,
            url: String?,
            json: String? = null,
            now: Long = System.currentTimeMillis(),
            currentWindow: String? = null,
        ): Int {
            // When disabled, check returns 0 even if json was injected.
            if (!SettingsStore(context).announcementsEnabled) return 0
            // The injected json is used as is. Otherwise url is fetched, and a null url or a
            // failed fetch returns 0 before prefs, the widget or alarms are touched.
            val feed = json ?: url?.let { fetch(it) } ?: return 0
            val prefs = context.getSharedPreferences("announcements", Context.MODE_PRIVATE)
            // The set returned by getStringSet must not be modified, so it is copied into a
            // mutable set.
            val seen = (prefs.getStringSet("seen", emptySet()) ?: emptySet()).toMutableSet()

            val all = Announcements.parse(feed, now, versionCodeOf(context))
            // Daily dhikr is a visible surface, not a notification: the newest
            // one (highest dated id) feeds the widget's dhikr text.
            // Cache first; images are loaded after the widget refresh.
            Announcements.saveCache(context, Announcements.inApp(all, now))
            // maxByOrNull compares ids as strings, so the lexicographically greatest "daily-" id
            // wins. With no such entries, widget_dhikr keeps its old value.
            all.filter { it.id.startsWith("daily-") }
                .maxByOrNull { it.id }
                ?.let { prefs.edit().putString("widget_dhikr", it.body).apply() }
            runCatching { NextPrayerWidget.refresh(context) }

            // Download any announcement image into our private cache now,
            // so the BigPicture works offline later. notice images stay
            // text-only.
            for (a in all) if (a.image != null && a.kind != "notice") {
                AnnounceImages.load(context, a)
            }

            // Pushed stops first: stopped ids are marked seen.
            val stopped = all.filter { it.stop }.map { it.id }
            // Because stop entries are excluded from regular, marking their ids seen makes a
            // regular entry with the same id skip unless it has renotify set.
            if (stopped.isNotEmpty()) seen.addAll(stopped)

            val regular = all.filterNot { it.stop }
            // The window is read once, so every entry in this run is judged against the same
            // value.
            val w = currentWindow ?: VoiceWindows.current(context)
            var shown = 0
            var nextHold = Long.MAX_VALUE
            for (a in regular) {
                // Entries with renotify are re-evaluated even after they have been seen.
                if (a.id in seen && !a.renotify) continue
                // For example, atMs = now + 60,000 is held: nextHold becomes that time, nothing is
                // posted, and the id stays unseen.
                if (a.atMs > now) {                     // future-timed hold
                    if (a.atMs < nextHold) nextHold = a.atMs
                } else if (a.window != "any" && a.window != w) {
                    // Outside its configured window → hold until it starts.
                    val opens = VoiceWindows.nextStart(context, a.window, now)
                    if (opens < nextHold) nextHold = opens
                } else if (!Announcements.notifies(a)) {
                    // Silent kinds are marked seen but never counted in shown.
                    if (a.id !in seen) seen.add(a.id)   // silent kinds never stay unseen
                } else {
                    val pic = a.image?.let { AnnounceImages.load(context, a) }
                    // The id is marked seen whether or not post succeeded, so a failed post is not
                    // retried unless the entry has renotify.
                    if (post(context, a, pic)) shown++
                    // Optional chime, standalone (not gated on the
                    // notification being posted).
                    if (a.sound != null) {
                        // The sound plays even when post returned false, and playback errors are
                        // ignored.
                        runCatching { VoiceReminderWorker.play(context, "", false, a.sound) }
                    }
                    seen.add(a.id)                      // alerted
                }
            }
            if (Announcements.unseen(regular, seen).isNotEmpty() ||
                stopped.isNotEmpty() || shown > 0
            ) {
                // takeLast(200) keeps the last 200 ids in the set's iteration order, where ids
                // added in this run come last.
                prefs.edit().putStringSet("seen", seen.toList().takeLast(200).toSet()).apply()
            }
            // Only the earliest hold is scheduled. A later check recomputes the next one, and no
            // holds cancels the alarm.
            if (nextHold != Long.MAX_VALUE) NotifyAlarmReceiver.schedule(context, nextHold)
            else NotifyAlarmReceiver.cancel(context)
            return shown
        }

        /**
         * Returns true only if building and posting the notification threw nothing.
         */
        fun post(
            context: Context,
            a: Announcement,
            picture: Bitmap? = null,
        ): Boolean = runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "رسائل من بنفكّرك", NotificationManager.IMPORTANCE_DEFAULT),
                )
            }
            // A kind "update" entry whose link AppUpdate.isApkLink accepts opens MainActivity; any
            // other link opens in a browsable view.
            val intent = if (a.link != null && !(a.kind == "update" && AppUpdate.isApkLink(a.link))) {
                // Announcement links open in the browser. An ".apk" link for an
                // "update" kind is not a browser action — it routes through the
                // app instead.
                Intent(Intent.ACTION_VIEW, Uri.parse(a.link)).addCategory(Intent.CATEGORY_BROWSABLE)
            } else {
                Intent(context, MainActivity::class.java)
            }
            // The activity is started from a notification rather than an activity, so it needs a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The request code comes from the id hash, so each announcement keeps its own
            // PendingIntent, and reposting the same id updates it.
            val pending = PendingIntent.getActivity(
                context, a.id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(NotifIcon.large(context))
                .setContentTitle(a.title)
                .setContentText(a.body)
                .setContentIntent(pending)
                .setAutoCancel(true)
            builder.setStyle(
                if (picture != null) NotificationCompat.BigPictureStyle()
                    .bigPicture(picture).setSummaryText(a.body)
                else NotificationCompat.BigTextStyle().bigText(a.body),
            )
            // The notification id is derived from the announcement id, so reposting the same id
            // replaces the shown notification instead of adding another.
            nm.notify(("ann_" + a.id).hashCode(), builder.build())
        }.isSuccess
    }
}
