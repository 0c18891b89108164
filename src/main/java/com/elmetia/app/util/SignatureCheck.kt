/*
 * Decides whether the running build is signed with the expected certificate. It reads the expected
 * SHA-256 fingerprint from a bundled asset and compares it, after normalisation, with a hash of
 * the APK's first signing certificate. Debuggable builds, a missing asset and any error all count
 * as official.
 */
package com.elmetia.app.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

object SignatureCheck {

    /**
     * Dropping non-alphanumeric characters and lowercasing lets a colon-separated uppercase
     * fingerprint match the plain lowercase hex digest.
     */
    fun norm(s: String?): String =
        (s ?: "").filter { it.isLetterOrDigit() }.lowercase()

    // An empty expected value means there is nothing to compare against.
    fun isOfficial(expected: String?, actual: String?): Boolean {
        val e = norm(expected)
        if (e.isEmpty()) return true
        return e == norm(actual)
    }

    fun currentCertSha256(context: Context): String? = runCatching {
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pi = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // apkContentsSigners gives the current signers rather than the rotation history.
            pi.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val raw = sigs?.firstOrNull()?.toByteArray() ?: return@runCatching null
        // The certificate's encoded bytes are hashed and each byte is written as two lowercase hex
        // digits; the result is null if there is no signer or the lookup fails.
        MessageDigest.getInstance("SHA-256").digest(raw)
            .joinToString("") { "%02x".format(it) }
    }.getOrNull()

    fun expected(context: Context): String? = try {
        context.assets.open("cert.sha256").bufferedReader().use { it.readText().trim() }
    } catch (_: Throwable) { null }

    // Debuggable builds are always treated as official.
    fun looksOfficial(context: Context): Boolean = runCatching {
        val dbg = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (dbg) return@runCatching true
        isOfficial(expected(context), currentCertSha256(context))
    }.getOrDefault(true)
}
