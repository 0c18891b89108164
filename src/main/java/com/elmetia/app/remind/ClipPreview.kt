/*
 * Plays one bundled clip at a time for a preview button. toggle starts the clip, or stops it when
 * it is the one playing; onChange hears the key now playing, or null once it stops or ends.
 */
package com.elmetia.app.remind

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class ClipPreview(private val ctx: Context, private val onChange: (String?) -> Unit) {
    private var mp: MediaPlayer? = null
    private var playing: String? = null

    fun toggle(key: String) {
        val again = playing == key
        stop()
        if (again) return
        val id = ctx.resources.getIdentifier(key, "raw", ctx.packageName)
        if (id == 0) return
        try {
            val player = MediaPlayer()
            mp = player
            player.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            val afd = ctx.resources.openRawResourceFd(id)
            afd.use { player.setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }
            player.setOnCompletionListener { stop() }
            player.setOnErrorListener { _, _, _ -> stop(); true }
            player.prepare()
            player.start()
            playing = key
            onChange(key)
        } catch (_: Throwable) { stop() }
    }

    fun stop() {
        runCatching { mp?.release() }
        mp = null
        playing = null
        onChange(null)
    }
}
