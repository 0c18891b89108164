/*
 * Wallpaper images named by the index (wallimg/<name>.jpg|webp|png) come from the content origin,
 * where the packs are published, and are kept in cache/wallimg once fetched. file() gives the local
 * copy, fetching it first when it is missing; thumb() decodes that copy sampled down towards a
 * side length. Both do network and disk work, so they run off the main thread, and both return
 * null on any failure.
 */
package com.elmetia.app.remote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object WallImages {

    /** The same 3 MB cap that the owner's upload applies. */
    private const val MAX_BYTES = 3 * 1024 * 1024

    fun file(ctx: Context, name: String): File? = try {
        val dir = File(ctx.cacheDir, "wallimg").apply { mkdirs() }
        val f = File(dir, name.substringAfterLast('/'))
        if (f.isFile && f.length() > 0) f
        else {
            val r = HttpsTransport().get(RemoteSync.BASE + name, MAX_BYTES)
            val body = r?.body
            if (r?.code != 200 || body == null || body.isEmpty()) null
            else {
                // Written aside and renamed, so a reader never sees a half-written image.
                val part = File(dir, f.name + ".part")
                part.writeBytes(body)
                if (part.renameTo(f)) f else null
            }
        }
    } catch (_: Throwable) { null }

    fun thumb(ctx: Context, name: String, sidePx: Int): Bitmap? = try {
        val f = file(ctx, name)
        if (f == null) null
        else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            val shorter = minOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // Halves while the shorter side stays at least sidePx, e.g. 1080 for a 360 side gives 2.
            while (sidePx > 0 && shorter / (sample * 2) >= sidePx) sample *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (_: Throwable) { null }
}
