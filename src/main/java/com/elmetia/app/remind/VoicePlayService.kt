/*
 * Plays one voice clip as a foreground service, repeats it up to three times, then optionally
 * chains a follow-up clip. playOrFallback is the entry point: it checks the worker's block reason,
 * starts this service, and falls back to direct playback through VoiceReminderWorker if starting
 * fails. onStartCommand tears down any previous player and focus, resolves the clip, goes
 * foreground, takes a timed wake lock, checks the block reason again, and then builds the
 * MediaPlayer on a new thread. mp, focus, wl, playsLeft and nextKey are shared between that
 * thread's listeners and the service. finish is the one teardown path after playback.
 */
package com.elmetia.app.remind

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.elmetia.app.remote.RemoteAudios

/**
 * Foreground service that plays a voice clip, optionally repeated and
 * followed by a next clip.
 */
class VoicePlayService : Service() {

    private var mp: MediaPlayer? = null
    private var wl: PowerManager.WakeLock? = null
    /**
     * This counts the remaining plays, including the current one. It is set from EXTRA_REPEAT
     * clamped to 1..3 and decremented by the completion listener.
     */
    private var playsLeft = 1
    /**
     * It is read once and then cleared, so a follow-up clip starts only once.
     */
    private var nextKey: String? = null
    /**
     * finish reads this through staysAfterClip to decide whether the notification stays.
     */
    private var currentKey: String? = null
    /** Audio focus held while a clip plays. */
    private var focus: PlayerFocus? = null
    /** Counts start commands; a player thread from an older command does not install its player. */
    @Volatile private var gen = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start command stops whatever is still playing, so only one player and one focus
        // holder exist at a time.
        try { focus?.release() } catch (_: Throwable) {}
        focus = null
        runCatching { mp?.release() }; mp = null
        val myGen = ++gen
        val key = intent?.getStringExtra(EXTRA_KEY)
        currentKey = key
        // A null or unknown key stops the service before it goes foreground.
        val clip = VoiceClips.find(this, key) ?: run { stopSelf(); return START_NOT_STICKY }
        // Example: repeat 5 becomes 3, 0 becomes 1, and a missing extra gives 1.
        playsLeft = (intent?.getIntExtra(EXTRA_REPEAT, 1) ?: 1).coerceIn(1, 3)
        nextKey = intent?.getStringExtra(EXTRA_NEXT)

        try {
            val notification = VoiceReminderWorker.buildVoiceNotification(this, clip)
            if (Build.VERSION.SDK_INT >= 29) {
                // The notification id comes from the clip key's hash, so restarting the same clip
                // reuses its notification.
                startForeground(clip.key.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(clip.key.hashCode(), notification)
            }
        } catch (t: Throwable) {
            // If going foreground throws, the worker plays the clip directly and posts its
            // notification instead. An empty resName marks a remote clip, whose id is the key
            // without the "remote_" prefix.
            runCatching { VoiceReminderWorker.play(this, clip.resName, remoteId = if (clip.resName.isEmpty()) clip.key.removePrefix("remote_") else null, times = playsLeft) }
            runCatching { VoiceReminderWorker.postVoice(this, clip) }
            stopSelf(); return START_NOT_STICKY
        }
        /** Hold a CPU wake-lock across several loops. */
        runCatching {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elmetia:voice")
            // The 90-second timeout frees the lock even if finish never runs.
            lock.acquire(90_000L)
            wl = lock
        }

        // Skip playback and post a quiet notice when the worker reports a block reason.
        val reason = VoiceReminderWorker.blockReason(this, intent?.getBooleanExtra(EXTRA_GATED, true) ?: true)
        // stopForeground(false) leaves the notification in place beside the quiet notice.
        if (reason != null) {
            runCatching { VoiceReminderWorker.postQuietNotice(this, clip, reason) }
            runCatching { wl?.let { if (it.isHeld) it.release() } }
            @Suppress("DEPRECATION")
            runCatching { stopForeground(false) }
            stopSelf()
            return START_NOT_STICKY
        }

        /** Play on a background thread; this method returns immediately. */
        val self = this
        // onStartCommand returns at once. Any exception while setting up the player on this thread
        // ends in finish.
        Thread {
            var made: MediaPlayer? = null
            runCatching {
                // With playOverSilent set the clip plays as an alarm stream, otherwise as a
                // notification.
                val overSilent = com.elmetia.app.data.SettingsStore(self).playOverSilent
                val player = MediaPlayer().also { made = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(if (overSilent) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    if (clip.resName.isEmpty()) {
                        val remote = RemoteAudios.byId(self, clip.key.removePrefix("remote_"))
                        // A remote clip whose file is missing or not a plain file ends playback
                        // instead of playing.
                        if (remote == null || !remote.file.isFile) {
                            self.finish(); release(); if (clip.key.removePrefix("remote_") == "tatar_night") VoiceReminderWorker.play(self, "tatar_night", false); return@Thread
                        }
                        setDataSource(remote.file.absolutePath)
                    } else {
                        val id = resources.getIdentifier(VoiceClips.resNameFor(self, clip), "raw", packageName)
                        // getIdentifier returns 0 when no raw resource has that name.
                        if (id == 0) { self.finish(); release(); return@Thread }
                        val afd = resources.openRawResourceFd(id)
                        // The offset and length are needed because the raw resource's descriptor
                        // can cover more than this clip.
                        afd.use { setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }
                    }
                    // Apply the user's volume for this clip's kind.
                    val vol = com.elmetia.app.data.SettingsStore(self).volume(VoiceClips.volumeKey(clip.kind))
                    setVolume(vol, vol)
                    // Keep the CPU awake while playing.
                    setWakeMode(self, PowerManager.PARTIAL_WAKE_LOCK)
                    // Example: with repeat 3, the clip starts once and restarts twice from
                    // position 0 before the follow-up or finish.
                    setOnCompletionListener { mediaPlayer ->
                        if (playsLeft > 1) {
                            playsLeft--
                            try { mediaPlayer.seekTo(0); mediaPlayer.start() } catch (_: Throwable) { self.finish() }
                        } else {
                            // Play the follow-up clip, if any; otherwise finish.
                            val next = nextKey?.let { k -> VoiceClips.find(self, k) }
                            nextKey = null
                            if (next == null) self.finish()
                            else {
                                try { focus?.release() } catch (_: Throwable) {}
                                focus = null
                                runCatching { mp?.release() }; mp = null
                                // The current player, focus and service are released first.
                                // playOrFallback then starts this service again (or plays
                                // directly), and onStartCommand cleans up again.
                                self.finish()
                                VoicePlayService.playOrFallback(self, next, 1)
                            }
                        }
                    }
                    // Returning true marks the error handled, so MediaPlayer does not then call
                    // the completion listener.
                    setOnErrorListener { _, _, _ -> self.finish(); true }
                    // prepare blocks, which is why all of this runs off the main thread.
                    prepare()

                    // Request audio focus with the same attributes, using the clip's volume as the base.
                    val alarmAttrs = AudioAttributes.Builder()
                        .setUsage(if (overSilent) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    if (self.gen != myGen) { release(); return@Thread }
                    val pf = PlayerFocus(self, alarmAttrs, { mp }, vol); pf.acquire(); self.focus = pf
                    start()
                }
                // Assigned only after start, so finish and onStartCommand can release it.
                self.mp = player
            }.onFailure { runCatching { made?.release() }; self.finish() }
        }.start()

        return START_NOT_STICKY
    }

    private fun finish() {
        // Teardown order: focus, then player, then wake lock, then the foreground state.
        try { focus?.release() } catch (_: Throwable) {}
        focus = null
        runCatching { mp?.release() }; mp = null
        runCatching { wl?.let { if (it.isHeld) it.release() } }
        // Keep the notification after clips that should stay visible.
        val keepBed = staysAfterClip()
        // stopForeground(true) removes the notification; false keeps it shown.
        runCatching { stopForeground(!keepBed) }
        stopSelf()
    }

    /**
     * Whether the notification stays after the current clip: always for the
     * "qiyam", "friday" and "fajr" kinds, otherwise when the interval is an hour or more.
     */
    private fun staysAfterClip(): Boolean {
        // A null or unknown key counts as not staying.
        val clip = VoiceClips.find(this, currentKey) ?: return false
        // Example: a "fajr" clip always keeps its notification; another kind keeps it only when
        // the interval is 60 minutes or more.
        return when (clip.kind) {
            "qiyam", "friday", "fajr" -> true
            else -> com.elmetia.app.data.SettingsStore(this).voiceIntervalMinutes >= 60
        }
    }

    override fun onDestroy() {
        // Focus is released here as well as in finish and onStartCommand.
        try { focus?.release() } catch (_: Throwable) {}
        focus = null
        runCatching { mp?.release() }
        runCatching { wl?.let { if (it.isHeld) it.release() } }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_KEY = "clip_key"
        const val EXTRA_REPEAT = "repeat"
        const val EXTRA_NEXT = "clip_next"
        const val EXTRA_GATED = "gated"

        /** Start the playback service, falling back to direct playback on failure. */
        fun playOrFallback(context: Context, clip: VoiceClips.Clip, repeat: Int = 1, next: String? = null, gated: Boolean = true) {
            // A blocked clip only posts a quiet notice.
            val skip = VoiceReminderWorker.blockReason(context, gated)
            // When the clip is blocked, only a quiet notice is posted; no service is started.
            if (skip != null) {
                VoiceReminderWorker.postQuietNotice(context, clip, skip)
                return
            }
            try {
                // repeat is passed through unchanged; onStartCommand clamps it.
                val i = Intent(context, VoicePlayService::class.java).putExtra(EXTRA_KEY, clip.key).putExtra(EXTRA_REPEAT, repeat).putExtra(EXTRA_GATED, gated)
                if (next != null) i.putExtra(EXTRA_NEXT, next)
                // From API 26 a background start must use startForegroundService.
                if (android.os.Build.VERSION.SDK_INT >= 26) context.startForegroundService(i) else context.startService(i)
            } catch (_: Throwable) {
                // If starting the service throws, the worker plays the clip directly and posts its
                // notification instead.
                VoiceReminderWorker.play(context, clip.resName, gated, if (clip.resName.isEmpty()) clip.key.removePrefix("remote_") else null, repeat)
                VoiceReminderWorker.postVoice(context, clip)
            }
        }
    }
}
