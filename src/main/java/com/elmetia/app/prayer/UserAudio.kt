package com.elmetia.app.prayer

import java.io.File

/** Metadata for a user-imported audio item (file stored at filesDir/user_audio). */
data class UserAudio(val id: String, val label: String, val file: File, val seconds: Int)
