/*
 * Caches recitation audio downloads in a "quran_audio" folder under the app's cache directory,
 * with one file per URL. fileFor maps a URL to a stable file name. cached counts a file only when
 * it is over 1024 bytes. prefetch downloads on a background thread into a ".part" file and renames
 * it only when it is complete and large enough, so cached never returns a half-written file.
 */
package com.elmetia.app.quran

import android.content.Context
import com.elmetia.app.util.Servers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * يحفظ تلاوة الآية في مجلد الكاش على الجهاز لحفظ البيانات ولتُشغَّل بلا إعادة تحميل.
 * - prefetch: يُنزّل الرابط في الخلفية.
 * - cached: يُعيد الملف المخزَّن إن وُجد.
 */
object AyahCache {
    private const val DIR = "quran_audio"
    private val inFlight: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    private fun dir(ctx: Context): File =
        File(ctx.cacheDir, DIR).apply { if (!exists()) mkdirs() }

    private fun fileFor(ctx: Context, url: String): File {
        // The name is the URL's hash plus its sanitized last segment. ".../x.mp3?v=1" becomes
        // "<hash>-x.mp3_v_1", and the hash keeps equal segments from different paths apart.
        val name = (url.hashCode().toString() + "-" +
            url.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_"))
        return File(dir(ctx), name)
    }

    /** يُعيد الملف المحلي المخزَّن للرابط (أو null إن لم يُنزَّل). */
    fun cached(ctx: Context, url: String): File? = try {
        val f = fileFor(ctx, url)
        // Files of 1024 bytes or less are treated as absent.
        if (f.exists() && f.length() > 1024) f else null
    } catch (_: Throwable) { null }

    /** يُنزّل الرابط في الخلفية إلى الكاش (لا يُعيد التنزيل عند وجود الملف). */
    fun prefetch(ctx: Context, url: String) {
        if (url.isBlank() || cached(ctx, url) != null) return
        val out = fileFor(ctx, url)
        if (out.exists()) return
        if (!inFlight.add(out.absolutePath)) return
        Thread {
            val tmp = File(out.absolutePath + ".part")
            try {
                val conn = (URL(Servers.url(url)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 20000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Elmetia-Android")
                }
                // A non-2xx status ends the download without creating any file.
                if (conn.responseCode !in 200..299) { conn.disconnect(); return@Thread }
                conn.inputStream.use { input -> tmp.outputStream().use { o -> input.copyTo(o, 32768) } }
                conn.disconnect()
                // Uses the same 1024-byte threshold as cached, so a tiny error body is discarded
                // instead of cached.
                if (tmp.length() > 1024) {
                    if (out.exists()) out.delete()
                    // Renaming last means the final name appears only for a fully written file.
                    tmp.renameTo(out)
                } else tmp.delete()
            } catch (_: Throwable) {
                try { tmp.delete() } catch (_: Throwable) { }
            } finally {
                inFlight.remove(out.absolutePath)
            }
        }.start()
    }

}
