/*
 * Delivers periodic voice reminders. The worker picks a clip, posts a silent visual notification
 * for it and hands playback to VoicePlayService, while the companion holds the shared helpers.
 * schedule, ensure and cancel choose between one unique periodic WorkManager job and
 * VoiceAlarmScheduler, depending on whether the interval is under 15 minutes. Every notification
 * goes through buildVoiceNotification, which first calls ensureChannel so the channel exists on
 * Android O and later. play resolves a bundled or downloaded clip, checks blockReason, then drives
 * a MediaPlayer that repeats the clip and releases itself and its audio focus when done.
 */
package com.elmetia.app.remind

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.elmetia.app.R
import com.elmetia.app.data.ItemPicker
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.DndMode
import com.elmetia.app.prayer.PrayerSilent
import com.elmetia.app.remote.RemoteApply
import com.elmetia.app.remote.RemoteAudios
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.util.NotifIcon

import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs as the periodic job enqueued under WORK_NAME. Every path returns success, so skipped or
 * blocked runs are never retried by WorkManager.
 */
class VoiceReminderWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val s = SettingsStore(applicationContext)
        if (!s.voiceEnabled) return Result.success()

        // Candidates are the bundled clips plus downloaded ones. pick also receives the enabled
        // kinds, the long-clip setting, the stored recent keys and the current window. A null
        // result ends the run with nothing posted.
        val pool = VoiceClips.all + VoiceClips.remoteClips(applicationContext)
        val clip = VoiceClips.pick(s.voiceKinds, s.voiceLongClips, s.lastVoiceKeys,
            pool = pool, window = VoiceWindows.current(applicationContext)) ?: return Result.success()
        // Hour of day in the device's default time zone, 0 to 23, compared by ItemPicker against
        // the stored quiet range.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

        // Quiet hours are checked only after a clip is chosen, so the run still shows that clip as
        // a silent notice but skips remembering and playing it.
        if (ItemPicker.isQuietHour(hour, s.quietStartHour, s.quietEndHour)) {
            postQuietNotice(applicationContext, clip, PlayResult.QUIET_HOURS)
            return Result.success()
        }

        // The key is stored in the recent-keys history, with 8 passed to ItemPicker.remember. This
        // happens before posting and playing, so the next run sees it even if playback is blocked.
        s.lastVoiceKeys = ItemPicker.remember(s.lastVoiceKeys, clip.key, 8)
        postClipNotification(applicationContext, clip)
        // The notification above is only visual, so the clip is shown even when the audio ends up
        // blocked.
        VoicePlayService.playOrFallback(applicationContext, clip)
        return Result.success()
    }

    /**
     * Errors are swallowed so a failed post never fails the work run. The id is the key's
     * hashCode, so a repeat of the same clip replaces its earlier notification.
     */
    private fun postClipNotification(ctx: Context, clip: VoiceClips.Clip) {
        try {
            ensureChannel(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(clip.key.hashCode(), buildVoiceNotification(ctx, clip))
        } catch (_: Throwable) {}
    }

    /**
     * Outcomes of a playback attempt. reasonAr turns each one into the text shown to the user.
     */
    enum class PlayResult { OK, QUIET_HOURS, DND, IN_CALL, OTHER_AUDIO, VOLUME_ZERO, NO_CLIP, ERROR }

    companion object {
        /**
         * Unique work name shared by scheduleInner, enqueue and cancel, so at most one periodic
         * chain exists under it.
         */
        const val WORK_NAME = "elmetia_voice"
        const val CHANNEL_ID = "voice_reminders_v4"

        /** The channel id carries DndMode's suffix. */
        fun channelIdFor(context: Context): String = CHANNEL_ID + DndMode.suffix(context)

        // Old per-clip channels are deleted once per process.
        @Volatile private var legacyChannelsCleaned = false

        /** Creates the silent, high-importance channel if it does not exist yet; returns its id. */
        fun silentChannel(ctx: Context, id: String, name: String): String {
            // Channels do not exist before Android O, so the id is returned unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, because the system keeps a channel's
            // importance and sound fixed once it has been created. A different setup needs a
            // different id, such as the one channelIdFor builds.
            if (nm.getNotificationChannel(id) != null) return id
            try {
                val ch = NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_HIGH)
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                ch.description = "الصلاة على النبي ﷺ والتذكير بالله بصوت القارئ"
                // With no channel sound the system plays no tone. Audio comes only from play().
                ch.setSound(null, null)
                // DndMode adjusts the channel before it is registered.
                DndMode.configure(ctx, ch)
                nm.createNotificationChannel(ch)
            } catch (_: Throwable) {}
            return id
        }

        /** Posts the voice notification; returns null, or the error text if posting failed. */
        fun postVoice(context: Context, clip: VoiceClips.Clip): String? {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Unlike postClipNotification, a failure is reported as "ExceptionName: message", with
            // an empty message when it is null.
            return try {
                nm.notify(clip.key.hashCode(), buildVoiceNotification(context, clip))
                null
            } catch (t: Throwable) { "${t.javaClass.simpleName}: ${t.message ?: ""}" }
        }

        /** The visual voice notice. A non-blank extra line makes it time out after 90 s;
         *  a positive timeoutMs overrides that. */
        fun buildVoiceNotification(context: Context, clip: VoiceClips.Clip,
                                   timeoutMs: Long = 0L, extraLine: String? = null): Notification {
            // Ensuring the channel here covers every caller, including postVoice, before the
            // notification is built against channelIdFor.
            ensureChannel(context)
            // Using the key's hashCode as the request code gives each clip its own PendingIntent.
            // FLAG_IMMUTABLE is required on Android 12 and later.
            val tapIntent = PendingIntent.getActivity(context, clip.key.hashCode(),
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // The title is chosen by clip kind, with unknown kinds getting the general reminder
            // title. It is then passed with the "prayer" key to RemoteApply.title, whose result is
            // used.
            val title = RemoteApply.title("prayer", when (clip.kind) {
                "salawat" -> "بنفكّرك • الصلاة على النبي ﷺ"
                "hamd" -> "بنفكّرك • الحمد لله"
                "istighfar" -> "بنفكّرك • الاستغفار"
                "fajr" -> "بنفكّرك • الفجر"
                "friday" -> "بنفكّرك • يوم الجمعة"
                "qiyam" -> "بنفكّرك • قيام الليل"
                else -> "بنفكّرك • تذكير بالله"
            })
            // The source line is appended unless the source equals the literal compared here.
            val expanded = if (clip.source == "تذكير") clip.text
                else "${clip.text}\n${clip.source}"
            // Example: text "A", source "B" and extraLine "C" give expanded "A\nB" and full text
            // "A\nB\nC", while the collapsed line shows only "C".
            val fullText = expanded + if (extraLine.isNullOrBlank()) "" else "\n$extraLine"
            val collapsed = if (extraLine.isNullOrBlank()) clip.text else extraLine
            // The collapsed text is cut to 80 characters, and "…" is added only when it was
            // longer, so 100 characters show 80 plus "…". The timeout is 0 (none) without an extra
            // line and 90000 ms with one. A positive timeoutMs is applied later, and the last
            // setTimeoutAfter wins.
            return NotificationCompat.Builder(context, channelIdFor(context))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(NotifIcon.large(context))
                .setContentTitle(title)
                .setContentText(collapsed.take(80) + if (collapsed.length > 80) "…" else "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(fullText))
                .setContentIntent(tapIntent)
                .setTimeoutAfter(if (extraLine.isNullOrBlank()) 0L else 90000L)
                // Visual only: the audio plays through MediaPlayer, so the notification
                // itself stays silent and does not re-alert when replaced.
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .apply { if (timeoutMs > 0) setTimeoutAfter(timeoutMs) }
                .setSound(null).setVibrate(longArrayOf(0))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build()
        }

        /** Posts a silent notice for a clip whose audio is not played, replacing the previous notice. */
        fun postQuietNotice(context: Context, clip: VoiceClips.Clip, why: PlayResult) {
            try {
                ensureChannel(context)
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // clean up the previous notice and show a new one
                try {
                    // The last notice id is kept in its own preferences file, so the cancel also
                    // works after a process restart. Int.MIN_VALUE means that nothing is stored
                    // yet.
                    val prefs = context.getSharedPreferences("voice_notice", Context.MODE_PRIVATE)
                    val old = prefs.getInt("last_id", Int.MIN_VALUE)
                    // If the old id is the same as the new key, it is cancelled and then posted
                    // again right away.
                    if (old != Int.MIN_VALUE) nm.cancel(old)
                    prefs.edit().putInt("last_id", clip.key.hashCode()).apply()
                } catch (_: Throwable) {}
                // The whole method is best effort: any failure leaves no notice and raises
                // nothing.
                nm.notify(clip.key.hashCode(), buildVoiceNotification(context, clip, extraLine = reasonAr(why)))
            } catch (_: Throwable) {}
        }

        fun ensureChannel(context: Context) {
            // Before Android O there are no channels to clean or create.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The flag is set before the thread starts, so later calls in this process skip the
            // cleanup even while it is still running.
            if (!legacyChannelsCleaned) {
                legacyChannelsCleaned = true
                // The application context is captured so the thread does not hold the caller's
                // context.
                val app = context.applicationContext
                // Deleting the legacy channels runs off the caller's thread, once per process.
                Thread {
                    try {
                        val m = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        m.deleteNotificationChannel("voice_reminders_v2_q")
                        m.deleteNotificationChannel("voice_reminders_v2_a")
                        // For each bundled clip four ids are deleted, from the suffix "" or "_f"
                        // plus "_q" or "_a". A clip named x gives voice_reminders_v2_x_q, _x_a,
                        // _x_f_q and _x_f_a.
                        VoiceClips.all.forEach { c ->
                            listOf("", "_f").forEach { g -> listOf("_q", "_a").forEach { s ->
                                m.deleteNotificationChannel("voice_reminders_v2_${c.resName}$g$s")
                            } }
                        }
                    } catch (_: Throwable) {}
                }.start()
            }
            // This runs on every call. silentChannel returns early once the channel exists.
            silentChannel(context, channelIdFor(context), "التذكيرات الصوتية")
        }

        /**
         * OK maps to an empty string. Every other result has its own explanation.
         */
        fun reasonAr(r: PlayResult): String = when (r) {
            PlayResult.QUIET_HOURS -> "نحن الآن في ساعات الهدوء، والصوت يتوقف فيها."
            PlayResult.DND -> "وضع عدم الإزعاج مفعّل، والتطبيق يحترمه. إن أردت مرور الصوت، فعّل «الصوت فوق الصامت» من الإعدادات."
            PlayResult.IN_CALL -> "هناك مكالمة جارية، فتأجل الصوت حتى تنتهي."
            PlayResult.OTHER_AUDIO -> "هناك صوت يعمل الآن (أذان أو راديو أو أي تطبيق)، فوصل التذكير صامتًا. ويعود الصوت عند انتهاء الصوت الآخر."
            PlayResult.VOLUME_ZERO -> "صوت الإشعارات على صفر في الهاتف، ارفعه وأعد المحاولة."
            PlayResult.NO_CLIP -> "الصوت لم ينزل على الهاتف بعد، فلا يوجد صوت يعمل الآن."
            PlayResult.ERROR -> "الهاتف رفض يشغّل الصوت الآن."
            PlayResult.OK -> ""
        }

        /** Why playback would be blocked right now, or null if it may play.
         *  These are the checks play() makes before starting the clip. */
        fun blockReason(context: Context, respectMedia: Boolean = true): PlayResult? {
            // With respectMedia the broader CallState.muteVoice check applies, and otherwise only
            // an active call blocks. Once blocked here, a call is reported first, then DND, and
            // anything else counts as other audio.
            if (if (respectMedia) CallState.muteVoice(context) else CallState.inCall(context)) {
                return if (CallState.inCall(context)) PlayResult.IN_CALL
                else if (!DndMode.mayPlay(context)) PlayResult.DND else PlayResult.OTHER_AUDIO
            }
            // DND is checked again for the case where the mute check passed.
            if (!DndMode.mayPlay(context)) return PlayResult.DND
            // The volume of the stream play() would use.
            val stream = if (SettingsStore(context).playOverSilent) AudioAttributes.USAGE_ALARM
                else AudioAttributes.USAGE_NOTIFICATION
            // With as?, a missing AudioManager skips the volume check instead of throwing.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am != null && am.getStreamVolume(stream) <= 0) return PlayResult.VOLUME_ZERO
            return null
        }

        fun play(
            context: Context,
            resName: String,
            respectMedia: Boolean = true,
            remoteId: String? = null,
            times: Int = 1,
            fallbackRes: String = ""
        ): PlayResult {
            // The female narration when the setting asks for it and the clip exists;
            // otherwise the default clip.
            val effective = if (resName.isNotEmpty()) {
                // Example: resName "a" with female gender and the male narrator off plays "a_f" if
                // that raw resource exists, and "a" otherwise.
                val feminine = "${resName}_f"
                if (SettingsStore.effectiveGender(context) == "female"
                    && !SettingsStore(context).voiceMaleNarrator
                    && context.resources.getIdentifier(feminine, "raw", context.packageName) != 0
                ) feminine else resName
            } else resName
            // getIdentifier returns 0 when no raw resource has that name, and an empty name skips
            // the lookup.
            val rawId = if (effective.isEmpty()) 0
                        else context.resources.getIdentifier(effective, "raw", context.packageName)
            // A downloaded file is used only when there is no bundled resource and a remote id is
            // given.
            val remoteFile = if (rawId == 0 && remoteId != null)
                RemoteAudios.byId(context, remoteId) else null
            // No playable source: neither a raw resource nor a remote file that exists on disk.
            if (rawId == 0 && (remoteFile == null || !remoteFile.file.isFile)) {
                // No clip: play the given bundled fallback, if it exists.
                if (fallbackRes.isNotEmpty()) {
                    val fb = context.resources.getIdentifier(fallbackRes, "raw", context.packageName)
                    // The fallback is retried with no remote id and no fallback of its own, so the
                    // recursion stops after one level. It may still resolve to its female variant.
                    if (fb != 0) return play(context, fallbackRes, respectMedia,
                        times = times)
                }
                return PlayResult.NO_CLIP
            }
            // Blocking checks come after source resolution, so a missing clip reports NO_CLIP even
            // when playback would also be blocked.
            blockReason(context, respectMedia)?.let { return it }

            var made: MediaPlayer? = null
            return try {
                val overSilent = SettingsStore(context).playOverSilent
                val player = MediaPlayer().also { made = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(if (overSilent) AudioAttributes.USAGE_ALARM
                                      else AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    if (remoteFile != null) {
                        setDataSource(remoteFile.file.absolutePath)
                    } else {
                        // The raw resource is played through its file descriptor with its offset
                        // and length inside the package, and the descriptor is closed right after.
                        val afd = context.resources.openRawResourceFd(rawId)
                        afd.use { setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }
                    }
                    // prepare() is synchronous. A failure here or in setDataSource reaches the
                    // outer catch and returns ERROR.
                    prepare()
                }
                // times is clamped to 1..3, so 0 becomes 1 and 5 becomes 3. remaining counts the
                // plays left, including the current one.
                var remaining = times.coerceIn(1, 3)
                player.setOnCompletionListener {   // loop the clip up to N times
                    if (remaining > 1) {
                        remaining -= 1
                        try { it.seekTo(0); it.start() } catch (_: Throwable) { it.release() }
                    } else it.release()
                }
                player.setOnErrorListener { mp, _, _ -> mp.release(); true }
                // The volume is looked up by the requested resName, not by the resolved female
                // variant.
                val vol = VoiceClips.volumeFor(context, resName)
                player.setVolume(vol, vol)
                // If PrayerSilent.active throws, it is treated as inactive.
                val silent = runCatching { PrayerSilent.active(context) }.getOrDefault(false)
                // Audio focus is held for the clip's lifetime.
                val voiceAttrs = AudioAttributes.Builder()
                    .setUsage(if (!overSilent && !silent) AudioAttributes.USAGE_NOTIFICATION
                              else AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                // PlayerFocus gets the player through a lambda and half the clip volume, so 0.8
                // gives 0.4.
                val qFocus = PlayerFocus(context, voiceAttrs, { player }, vol * 0.5f)
                qFocus.acquire()
                // This listener replaces the earlier one, so the last completion also releases
                // focus. With times 3, the first end sets remaining to 2 and restarts, the second
                // sets it to 1 and restarts, and the third releases focus and the player.
                player.setOnCompletionListener { mp ->
                    if (remaining > 1) {
                        remaining -= 1
                        try { mp.seekTo(0); mp.start() } catch (_: Throwable) { qFocus.release(); mp.release() }
                    } else { qFocus.release(); mp.release() }
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                player.setOnErrorListener { mp, _, _ ->
                    qFocus.release(); mp.release(); true
                }
                player.start()
                // OK means playback was started, not that it finished.
                PlayResult.OK
            } catch (_: Exception) { runCatching { made?.release() }; PlayResult.ERROR }
        }

        /**
         * Every failure is dropped, so callers never see an exception.
         */
        fun schedule(context: Context) {
            try { scheduleInner(context) } catch (_: Exception) {
                // Scheduling failures are ignored.
            }
        }

        /** Off-thread variants for callers on the main thread. */
        private val bg: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * bg is one thread, so queued schedule and cancel calls run in the order they were
         * submitted.
         */
        fun scheduleAsync(context: Context) {
            val app = context.applicationContext
            bg.execute { try { schedule(app) } catch (_: Throwable) {} }
        }
        fun cancelAsync(context: Context) {
            val app = context.applicationContext
            bg.execute { try { cancel(app) } catch (_: Throwable) {} }
        }

        private fun scheduleInner(context: Context) {
            val s = SettingsStore(context)
            val wm = WorkManager.getInstance(context)
            // Both the periodic chain and the alarms are cleared first, so only the mechanism for
            // the current interval remains.
            wm.cancelUniqueWork(WORK_NAME)             // drop a stale periodic chain first
            VoiceAlarmScheduler.cancel(context)
            if (!s.voiceEnabled) return

            // Periodic work cannot run more often than every 15 minutes, so a 10-minute interval
            // goes to VoiceAlarmScheduler.
            if (s.voiceIntervalMinutes < 15) {         // shorter intervals use the alarm scheduler
                VoiceAlarmScheduler.schedule(context)
                return
            }
            // REPLACE swaps in a fresh request, so a changed interval takes effect at once.
            enqueue(context, ExistingPeriodicWorkPolicy.REPLACE)
        }

        /** Periodic work at the user's interval, never below WorkManager's 15-minute floor. */
        private fun enqueue(context: Context, policy: ExistingPeriodicWorkPolicy) {
            // Example: 60 minutes gives a 60-minute period with a 15-minute initial delay, and 20
            // gives 20 with 15. Values under 15 are raised to 15.
            val interval = SettingsStore(context).voiceIntervalMinutes.toLong().coerceAtLeast(15)
            val req = PeriodicWorkRequest.Builder(VoiceReminderWorker::class.java,
                interval, TimeUnit.MINUTES)
                // first run after at most 15 minutes
                .setInitialDelay(minOf(interval, 15L), TimeUnit.MINUTES)
                .build()
            // The policy decides whether an existing chain with this name is kept or replaced.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, policy, req)
        }

        /**
         * Unlike schedule, ensure keeps existing work: KEEP leaves an enqueued chain untouched,
         * and alarms are set only when none is scheduled. Repeated calls therefore do not reset
         * timing.
         */
        fun ensure(context: Context) {
            val s = SettingsStore(context)
            // When voice is disabled, both mechanisms are cancelled.
            if (!s.voiceEnabled) { cancel(context); return }
            if (s.voiceIntervalMinutes < 15) {
                if (!VoiceAlarmScheduler.isScheduled(context)) VoiceAlarmScheduler.schedule(context)
            } else enqueue(context, ExistingPeriodicWorkPolicy.KEEP)
        }

        /**
         * Clears both scheduling paths, because either one may be active depending on the
         * interval.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            VoiceAlarmScheduler.cancel(context)
        }
    }
}
