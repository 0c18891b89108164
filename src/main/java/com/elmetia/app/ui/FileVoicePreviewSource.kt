/*
 * Sets the player's source from the file's absolute path; nothing here checks that the file
 * exists.
 */
package com.elmetia.app.ui

import android.media.MediaPlayer
import java.io.File

/** Voice preview · uses an audio file as the player's data source. */
internal class FileVoicePreviewSource(private val file: File) : (MediaPlayer) -> Unit {
    override fun invoke(m: MediaPlayer) { m.setDataSource(file.absolutePath) }
}
