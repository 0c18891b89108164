/*
 * Supplies the follow and download URLs, preferring values from the remote config and otherwise
 * using the constants here.
 */
package com.elmetia.app.util

import com.elmetia.app.remote.RemoteContent

/**
 * Follow/download links. Each resolves the remote config's follow-URL
 * override when one is published, falling back to the bundled references.
 */
object FollowLinks {
    private const val FACEBOOK = "https://www.facebook.com/profile.php?id=1000000000"
    private const val YOUTUBE = "https://youtube.com/@example-channel"
    private const val DOWNLOAD = "https://app-download.example/"

    /**
     * A getter rather than a stored value, so each read sees the current config; a missing config
     * or field gives the constant.
     */
    val facebook: String get() = RemoteContent.config?.followFacebook ?: FACEBOOK

    val appDownload: String get() = RemoteContent.config?.followDownload ?: DOWNLOAD

    val youtube: String get() = RemoteContent.config?.followYoutube ?: YOUTUBE
}
