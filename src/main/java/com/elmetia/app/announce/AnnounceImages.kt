package com.elmetia.app.announce

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

/**
 * Announcement pictures: [load] fetches a message's image (a path such as msgimg/x.jpg, relative
 * to the feed) once into private storage and decodes it; [compress] prepares a picked image for
 * publishing as a JPEG.
 */
object AnnounceImages {
    private const val MAX_BYTES = 1_000_000
    private const val MAX_SIDE = 1280

    fun load(ctx: Context, a: Announcement): Bitmap? = runCatching {
        val path = a.image ?: return null
        val file = File(File(ctx.filesDir, "msgimg"), path.substringAfterLast('/'))
        if (!file.exists()) {
            val base = AnnounceConfig.url ?: return null
            val bytes = AnnouncementWorker.fetchBytes(URL(URL(base), path).toString(), MAX_BYTES) ?: return null
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        BitmapFactory.decodeFile(file.path)
    }.getOrNull()

    fun compress(raw: ByteArray): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(src,
            (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true) else src
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    }.getOrNull()
}
