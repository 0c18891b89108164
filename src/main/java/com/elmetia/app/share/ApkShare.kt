/*
 * Shares the installed app itself as a file: copies the APK to the cache as Elmetia.apk and sends
 * it through the FileProvider with ACTION_SEND, for Bluetooth or nearby sharing without internet.
 */
package com.elmetia.app.share

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object ApkShare {

    /** يرجّع false لو ما قدرنا نجهّز الملف أو نفتح نافذة المشاركة. */
    fun share(activity: Activity): Boolean = try {
        val src = File(activity.applicationInfo.sourceDir)
        val dir = File(activity.cacheDir, "apk").apply { mkdirs() }
        val out = File(dir, "Elmetia.apk")
        src.copyTo(out, overwrite = true)
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", out)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.android.package-archive"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, "أرسل التطبيق"))
        true
    } catch (_: Throwable) { false }
}
