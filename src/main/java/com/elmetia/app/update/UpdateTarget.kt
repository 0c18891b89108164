/*
 * Decides which APK download to offer by checking a feed offer against the installed version,
 * falling back to the passed-in values otherwise. A single stateless call returns the chosen URL,
 * hash and version together.
 */
package com.elmetia.app.update

/**
 * Pure resolution of WHICH APK to offer. Precedence: the feed offer ONLY
 * when it (a) advertises a strictly NEWER versionCode than what is
 * installed and (b) carries an https .apk URL without spaces. Otherwise
 * the passed-in URL and hash are used.
 */
object UpdateTarget {

    data class Target(
        val url: String,
        val sha256: String,
        val versionCode: Int,
        /** true = offer came from the feed, false = passed-in values */
        val fromFeed: Boolean,
    )

    fun pick(
        installedCode: Int,
        feedVersion: Int,
        feedUrl: String?,
        feedSha: String?,
        passedUrl: String,
        passedSha: String,
    ): Target {
        val feedOk = !feedUrl.isNullOrBlank() &&
            feedUrl.trim().let { it.startsWith("https://") && it.endsWith(".apk") && !it.contains(" ") } &&
            feedVersion > installedCode
        return if (feedOk) {
            Target(feedUrl!!.trim(), feedSha?.trim().orEmpty(), feedVersion, fromFeed = true)
        } else {
            Target(passedUrl.trim(), passedSha.trim(), feedVersion, fromFeed = false)
        }
    }
}
