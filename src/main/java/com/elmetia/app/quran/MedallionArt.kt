/*
 * Decodes the verse-end marker bitmap once and shares it among every medallion drawer.
 */
package com.elmetia.app.quran

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elmetia.app.R

/**
 * رسمة شارة نهاية الآية (R.drawable.mushaf_marker)، تُفكّ مرة واحدة وتُحفظ للاستخدام اللاحق.
 */
object MedallionArt {
    private var bmp: Bitmap? = null

    /**
     * Synchronized, so a concurrent caller waits and then reuses the stored bitmap. A failed
     * decode stores null and is retried on the next call.
     */
    @Synchronized
    fun get(ctx: Context): Bitmap? {
        bmp?.let { return it }
        val b = try {
            BitmapFactory.decodeResource(ctx.resources, R.drawable.mushaf_marker)
        } catch (_: Throwable) { null }
        bmp = b
        return b
    }
}
