/*
 * Loads remote images into ImageViews off the main thread, downsampling by power-of-two factors
 * and keeping recent bitmaps in a small in-memory cache keyed by URL. load stamps the view's tag
 * with the URL, then either reuses a cached bitmap or fetches and decodes on a two-thread pool.
 * showInto and the failure path re-check that tag on the UI thread, so a view that was given
 * another URL in the meantime is left alone. For tall images, the view's height is resized to the
 * image's aspect ratio.
 */
package com.elmetia.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object PostImage {
// العرض الافتراضي المستعمل في التصغير عند غياب عرض الهدف
private const val MAX_SIDE = 1080
    private val pool = Executors.newFixedThreadPool(2)
    /**
     * LruCache with default sizing counts entries, so at most 12 bitmaps are kept.
     */
    private val cache = LruCache<String, Bitmap>(12)
    /** Layout height each view had before a tall image resized it; touched on the UI thread only. */
    private val baseHeights = java.util.WeakHashMap<ImageView, Int>()
    /** يحمّل الصورة من الرابط في الخلفية مصغَّرةً حسب العرض المطلوب، يخزّنها مؤقتاً ثم يعرضها؛ ويُخفي العرض عند الفشل. */
    fun load(url: String, into: ImageView, targetWidthPx: Int) {
        if (url.isBlank()) { into.tag = null; return }
        val hit = cache.get(url)
        if (hit != null) { into.tag = url; showInto(into, url, hit); return }
        into.tag = url
        pool.execute {
            var bmp: Bitmap? = null
            try {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 15000
                    setRequestProperty("User-Agent", "elmetia")
                }
                val bytes = c.inputStream.use { it.readBytes() }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val target = if (targetWidthPx > 0) targetWidthPx else MAX_SIDE
                var sample = 1
                // Halves until the decoded width is at most twice the target, capped at 8. For
                // example, a 4000 px wide image with target 1080 stops at sample 2, giving 2000
                // px.
                while ((bounds.outWidth / sample) > target * 2 && sample < 8) sample *= 2
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            } catch (_: Throwable) {}
            if (bmp != null) { cache.put(url, bmp); showInto(into, url, bmp) }
            else into.post { try { if (into.tag == url) into.visibility = android.view.View.GONE } catch (_: Throwable) {} }
        }
    }
    private fun showInto(into: ImageView, url: String, bmp: Bitmap) {
        into.post {
            try {
                if (into.tag != url) return@post
                into.setImageBitmap(bmp)
                into.visibility = android.view.View.VISIBLE
                baseHeights.remove(into)?.let { val lp = into.layoutParams; lp.height = it; into.layoutParams = lp }
                // صورة طويلة: اضبط الارتفاع بنسبة الصورة (FIT_CENTER) لتظهر كاملة بلا قص.
                if (bmp.height.toFloat() > bmp.width * 1.35f) {
                    var w = into.width
                    if (w <= 0) w = (into.parent as? android.view.View)?.width ?: 0
                    if (w > 0) {
                        // Height scales with the view width: an 800x1600 bitmap in a 1000 px view
                        // gives 2000 px.
                        val h = (w.toFloat() * bmp.height / bmp.width).toInt()
                        val lp = into.layoutParams; baseHeights[into] = lp.height; lp.height = h; into.layoutParams = lp
                        into.scaleType = ImageView.ScaleType.FIT_CENTER
                        into.requestLayout()
                    }
                }
            } catch (_: Throwable) {}
        }
    }
    /** يحوّل Bitmap إلى data-URL عبر ImagePrep. */
    fun dataUrl(src: Bitmap): String = ImagePrep.dataUrl(src)
}
