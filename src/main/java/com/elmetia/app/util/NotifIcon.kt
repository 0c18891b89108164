/*
 * Renders the launcher icon into a 192-pixel square bitmap for use as a notification large icon,
 * and caches it after the first success.
 */
package com.elmetia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.elmetia.app.R

object NotifIcon {
    @Volatile private var cached: Bitmap? = null
    fun large(context: Context): Bitmap? {
        cached?.let { return it }
        return try {
            val d = ContextCompat.getDrawable(context.applicationContext, R.mipmap.ic_launcher)
                ?: return null
            val size = 192
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            d.setBounds(0, 0, size, size)
            d.draw(c)
            cached = bmp
            bmp
        } catch (_: Throwable) { null }
    }
}
