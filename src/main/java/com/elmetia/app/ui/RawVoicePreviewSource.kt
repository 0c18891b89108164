/*
 * Passes the raw resource's descriptor together with its start offset and declared length, because
 * the resource is a slice of a larger packaged file. The descriptor is closed right after the
 * player takes it.
 */
package com.elmetia.app.ui

import android.content.Context
import android.media.MediaPlayer

/** Voice preview · uses a bundled raw resource as the player's data source. */
internal class RawVoicePreviewSource(private val context: Context, private val resId: Int) : (MediaPlayer) -> Unit {
    override fun invoke(m: MediaPlayer) {
        val afd = context.resources.openRawResourceFd(resId)
        afd.use { m.setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }
    }
}
