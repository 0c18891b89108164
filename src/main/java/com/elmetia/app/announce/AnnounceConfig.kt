package com.elmetia.app.announce

/** Where the announcement board lives. A null url means no feed: the hourly check is cancelled. */
object AnnounceConfig {
    val url: String? = "https://publish-api.example/announcements.json"
}
