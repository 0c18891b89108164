/*
 * Exposes link and support-payment details for the UI, read live from remote config and falling
 * back to a built-in list.
 */
package com.elmetia.app.util

import com.elmetia.app.remote.RemoteContent

object Links {
    /**
     * This is re-read on every access and yields an empty string when no Facebook link is set.
     */
    val FACEBOOK_PAGE: String get() = FollowLinks.facebook.orEmpty()

    data class SupportMethod(val label: String, val displayValue: String, val copyValue: String)

    // Remote config wins; the built-in list is only a fallback.
    val SUPPORT_METHODS: List<SupportMethod>
        get() = RemoteContent.config?.support?.map {
            SupportMethod(it.label, it.display, it.copy)
        } ?: listOf(
            SupportMethod("فودافون كاش / محفظة إلكترونية (داخل مصر)", "01000000000", "01000000000"),
            SupportMethod("من خارج مصر", "+20 1000000000", "+201000000000"),
        )
}
