package com.elmetia.app.util

/**
 * The one setting that points the app's servers elsewhere: the system property elmetia.server, an
 * origin such as https://127.0.0.1:8443 (the stand-in in stubs/ sets it). Set, an https URL keeps
 * its path and query but takes that origin; unset, every URL stays as written.
 */
object Servers {
    fun url(url: String): String = System.getProperty("elmetia.server")
        ?.let { Regex("^https://[^/?#]*").replaceFirst(url, Regex.escapeReplacement(it)) } ?: url
}
