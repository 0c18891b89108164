/*
 * Plays a short preview of a raw audio resource at a given volume, keeping at most one MediaPlayer
 * alive in shared object state. play first tears down any previous preview, then builds and starts
 * a new player. It also schedules stopTask on the main-thread handler so playback ends after
 * SLICE_MS. Completion, an error or a later play all end in stop, which cancels the pending task
 * and releases the player.
 */
package com.elmetia.app.remind

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.elmetia.app.data.SettingsStore

/**
 * In-app preview for the volume slider. Plays a raw sample at the
 * slider volume with headroom, picking the female `_f` variant when the
 * effective gender is female and the male narrator isn't forced. The
 * preview stops after a short slice; a new play() stops the previous one.
 */
object VolumePreview {
    /** Multiplier applied on top of the slider volume in the preview. */
    private const val HEADROOM = 0.90f
    /**
     * Set as soon as a player is created; stop clears it.
     */
    private var mp: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val stopTask = Runnable { stop() }
    private const val SLICE_MS = 2000L

    /**
     * Volume is clamped before headroom is applied, so 1.5 plays at 0.9 and 0.5 at 0.45. An
     * unknown rawName returns silently, after the previous preview has already been stopped.
     */
    fun play(ctx: Context, rawName: String, volume: Float) {
        stop()
        runCatching {
            val resId = ctx.resources.getIdentifier(rawName, "raw", ctx.packageName)
            if (resId == 0) return
            val player = MediaPlayer()
            mp = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // Female sample when available and the male narrator isn't forced.
            val useFemaleSample =
                SettingsStore.effectiveGender(ctx) == "female" &&
                !SettingsStore(ctx).voiceMaleNarrator
            val femaleName = "${rawName}_f"
            val femaleId = ctx.resources.getIdentifier(femaleName, "raw", ctx.packageName)
            // If the _f resource is missing (id 0), the base sample is used.
            val id = if (useFemaleSample && femaleId != 0) femaleId else resId
            val afd = ctx.resources.openRawResourceFd(id)
            afd.use { player.setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }
            player.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked.
            player.setOnErrorListener { _, _, _ -> stop(); true }
            player.prepare()
            val v = volume.coerceIn(0f, 1f) * HEADROOM
            player.setVolume(v, v)
            player.start()
            handler.removeCallbacks(stopTask)
            handler.postDelayed(stopTask, SLICE_MS)
        }.onFailure { stop() }
    }

    fun stop() {
        // Removing the timer first keeps an old slice from cutting a later preview short.
        handler.removeCallbacks(stopTask)
        runCatching { mp?.release() }
        mp = null
    }
}
