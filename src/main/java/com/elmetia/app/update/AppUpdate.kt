/*
 * Offers, downloads and installs an APK named by an update message. Both checks end in offer,
 * whose dialog starts download. download fetches on a background thread, then verify writes the
 * bytes to cache/update/update.apk and keeps the file only if it passes. If the install permission
 * is missing, the "pending" flag is set in the app_update preferences and the settings screen
 * opens. A later checkPendingInstall installs that file once the permission is granted. The same
 * preferences hold "offered", the id of the last cached message shown.
 */
package com.elmetia.app.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.elmetia.app.announce.AnnounceConfig
import com.elmetia.app.announce.Announcement
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.announce.Announcements
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * In-app update from the board: an "update" message links an APK. checkAndOffer reads the feed,
 * checkPendingInstall the cached board and any APK already downloaded; the offer downloads the
 * target that UpdateTarget picks, checks its hash and package, and hands it to the installer.
 */
object AppUpdate {
    /**
     * Size cap in bytes (83,886,080) handed to fetchBytes for the download.
     */
    private const val MAX_APK = 80 * 1024 * 1024

    /** An https link to an .apk without spaces. */
    fun isApkLink(link: String): Boolean {
        val l = link.trim()
        return l.startsWith("https://") && l.endsWith(".apk") && !l.contains(" ")
    }

    private fun prefs(c: Context) = c.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    private fun apkFile(c: Context) = File(File(c.cacheDir, "update"), "update.apk")

    /** Installs an APK that waited for the install permission, else offers a cached update once. */
    fun checkPendingInstall(activity: Activity) {
        val file = apkFile(activity)
        // A pending APK takes priority: without the permission the method returns without offering
        // anything, so the user is not asked twice.
        if (prefs(activity).getBoolean("pending", false) && file.exists()) {
            // The flag is cleared before install, so the installer is launched at most once for
            // this download.
            if (canInstall(activity)) { prefs(activity).edit().putBoolean("pending", false).apply(); install(activity, file) }
            return
        }
        val a = Announcements.cachedInApp(activity)
            .firstOrNull { it.kind == "update" && it.link != null && isApkLink(it.link) } ?: return
        // Each cached message id is offered only once through this path; a new id replaces the
        // stored one.
        if (prefs(activity).getString("offered", "") == a.id) return
        prefs(activity).edit().putString("offered", a.id).apply()
        // With no raw JSON, UpdateTarget receives versionCode 0 and a null hash.
        offer(activity, a, null)
    }

    /** Reads the board for an update message; [silent] keeps "no update" to itself. */
    fun checkAndOffer(activity: Activity, silent: Boolean) {
        // With no board URL configured, nothing happens, and no toast appears even when silent is
        // false.
        val url = AnnounceConfig.url ?: return
        Thread {
            val feed = AnnouncementWorker.fetch(url)
            val vc = AnnouncementWorker.versionCodeOf(activity)
            val a = feed?.let { Announcements.parse(it, System.currentTimeMillis(), vc) }
                ?.firstOrNull { it.kind == "update" && it.link != null && isApkLink(it.link) }
            // Reads the raw JSON of the chosen message, matched by trimmed id, for its versionCode
            // and sha256 fields. Any parse error or missing match gives null.
            val raw = a?.let { m -> runCatching {
                val arr = JSONObject(feed).getJSONArray("messages")
                (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.optString("id").trim() == m.id }
            }.getOrNull() }
            activity.runOnUiThread {
                // The result arrives after a network call, so a closing activity gets no dialog or
                // toast.
                if (activity.isFinishing) return@runOnUiThread
                if (a != null) offer(activity, a, raw)
                else if (!silent) Toast.makeText(activity,
                    if (feed == null) "تعذّر التحقق من التحديث الآن." else "أنت على آخر إصدار.", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    private fun offer(activity: Activity, a: Announcement, raw: JSONObject?) {
        val link = a.link ?: return
        val target = UpdateTarget.pick(AnnouncementWorker.versionCodeOf(activity),
            raw?.optInt("versionCode", 0) ?: 0, link, raw?.optString("sha256"), link, "")
        MaterialAlertDialogBuilder(activity)
            .setTitle(a.title)
            .setMessage(a.body)
            .setPositiveButton(a.buttonText.ifEmpty { "تحميل التحديث" }) { _, _ -> download(activity, target) }
            .setNegativeButton("لاحقًا", null)
            .show()
    }

    private fun download(activity: Activity, t: UpdateTarget.Target) {
        Toast.makeText(activity, "جارٍ تحميل التحديث…", Toast.LENGTH_SHORT).show()
        Thread {
            val bytes = AnnouncementWorker.fetchBytes(t.url, MAX_APK)
            // verify runs only when bytes arrived, and on success it has already written the APK
            // that install reads below.
            val problem = when {
                bytes == null -> "تعذّر تحميل التحديث."
                !verify(activity, bytes, t.sha256) -> "ملف التحديث غير سليم، لم يُثبَّت."
                else -> null
            }
            activity.runOnUiThread {
                if (problem != null) { Toast.makeText(activity, problem, Toast.LENGTH_LONG).show(); return@runOnUiThread }
                if (canInstall(activity)) install(activity, apkFile(activity))
                else {
                    // The flag lets checkPendingInstall finish the install after the user returns
                    // from the permission screen.
                    prefs(activity).edit().putBoolean("pending", true).apply()
                    runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName))) }
                }
            }
        }.start()
    }

    /** Writes [bytes] as the pending APK when the hash (if given) matches and it is this app, newer. */
    internal fun verify(ctx: Context, bytes: ByteArray, sha256: String): Boolean {
        // An empty hash skips this check. The digest is lowercase hex and is compared ignoring
        // case.
        if (sha256.isNotEmpty()) {
            val hex = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            if (!hex.equals(sha256, ignoreCase = true)) return false
        }
        val file = apkFile(ctx)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        // The file must be written first, because the package manager reads the archive from disk.
        val info = ctx.packageManager.getPackageArchiveInfo(file.path, 0)
        val code = if (info == null) 0L else if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        // A null archive info gives a null package name and fails. The version must be strictly
        // newer, e.g. installed 42 rejects an APK at 42, and a rejected file is deleted.
        if (info?.packageName != ctx.packageName || code <= AnnouncementWorker.versionCodeOf(ctx)) {
            file.delete(); return false
        }
        return true
    }

    /**
     * Below API 26 there is no per-app install permission, so installing is always allowed there.
     */
    private fun canInstall(c: Context) =
        Build.VERSION.SDK_INT < 26 || c.packageManager.canRequestPackageInstalls()

    private fun install(activity: Activity, file: File) {
        // The authority must match a FileProvider declared for this package, and the read grant
        // lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    }
}
