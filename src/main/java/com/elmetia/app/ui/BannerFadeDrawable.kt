/*
 * Draws a banner image whose lower edge and sides fade out to transparent, so the home banner
 * melts into the screen behind it. wrap() wraps a drawable once; a drawable that is already
 * wrapped, or null, comes back unchanged.
 */
package com.elmetia.app.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class BannerFadeDrawable private constructor(private val inner: Drawable) : Drawable() {

    private val bottomMask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val sideMask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    override fun onBoundsChange(bounds: Rect) {
        inner.bounds = bounds
        val solid = Color.BLACK; val clear = Color.TRANSPARENT
        // Opaque over the top 70 % of the height, then fading to nothing at the bottom edge.
        bottomMask.shader = LinearGradient(0f, bounds.top.toFloat(), 0f, bounds.bottom.toFloat(),
            intArrayOf(solid, solid, clear), floatArrayOf(0f, 0.7f, 1f), Shader.TileMode.CLAMP)
        // The outer 8 % on each side fades out.
        sideMask.shader = LinearGradient(bounds.left.toFloat(), 0f, bounds.right.toFloat(), 0f,
            intArrayOf(clear, solid, solid, clear), floatArrayOf(0f, 0.08f, 0.92f, 1f), Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        val r = RectF(bounds)
        val layer = canvas.saveLayer(r, null)
        inner.draw(canvas)
        canvas.drawRect(r, bottomMask)
        canvas.drawRect(r, sideMask)
        canvas.restoreToCount(layer)
    }

    override fun getIntrinsicWidth() = inner.intrinsicWidth
    override fun getIntrinsicHeight() = inner.intrinsicHeight
    override fun setAlpha(alpha: Int) { inner.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { inner.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        fun wrap(d: Drawable?): Drawable? =
            if (d == null || d is BannerFadeDrawable) d else BannerFadeDrawable(d)
    }
}
