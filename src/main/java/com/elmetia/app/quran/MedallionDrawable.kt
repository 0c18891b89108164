/*
 * Draws the shared marker art stretched to the current bounds, with the verse number centered on
 * it in the Quran typeface. It reports sizePx as its intrinsic width and height, so hosts that use
 * intrinsic size lay it out as a sizePx square.
 */
package com.elmetia.app.quran

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint

/**
 * Drawable لشارة نهاية الآية: يرسم الرسمة على كامل الحدود ويضع رقم الآية في منتصفها
 * بخطّ القرآن.
 */
class MedallionDrawable(
    private val ctx: Context,
    private val number: String,
    private val sizePx: Int,
    private val ink: Int,
) : Drawable() {
    private val art = MedallionArt.get(ctx)
    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        color = ink
        textAlign = Paint.Align.CENTER
        typeface = MushafViews.quranTypeface(ctx)
        // Fixed at construction from sizePx, not from the bounds: sizePx 40 gives 20.8px text.
        textSize = sizePx * 0.52f
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Without art, only the number is drawn.
        art?.let { canvas.drawBitmap(it, null, RectF(b), null) }
        // الرقم يُرسم متوسّطاً أفقياً وعمودياً داخل الحدود.
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        val fm = paint.fontMetrics
        // Ascent is negative and descent positive, so subtracting their half-sum centers the glyph
        // box on cy. With ascent -20 and descent 6, base = cy + 7.
        val base = cy - (fm.ascent + fm.descent) / 2f
        canvas.drawText(number, cx, base, paint)
    }

    /**
     * Alpha and the color filter affect only the number; the bitmap is drawn with a null paint.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
    }
}
