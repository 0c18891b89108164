package com.elmetia.app.prayer

/** One adhan voice: a catalogue clip (raw resource [raw]), a remote pack's file, or the user's own file. */
data class AdhanVoice(
    val id: String,
    val label: String,
    val fajrOnly: Boolean = false,
    val remote: Boolean = false,
    val user: Boolean = false,
) {
    val raw: String get() = "voice_$id"
}
