package com.elmetia.app.announce

/** One message of the board feed or a notices pack. */
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val link: String? = null,
    val expiresAtMs: Long = 0L,
    val kind: String = "notice",
    val buttonText: String = "",
    val image: String? = null,
    val atMs: Long = 0L,
    val sound: String? = null,
    val window: String = "any",
    val stop: Boolean = false,
    val renotify: Boolean = false,
)
