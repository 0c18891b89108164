/*
 * Replaces the spanned characters with a sizePx-wide medallion whose bottom sits on the line's
 * baseline, with the verse number centered on it. The art and typeface are supplied by the caller.
 */
package com.elmetia.app.quran

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.ReplacementSpan

/**
 * شارة نهاية آية المصحف داخل السطر: الرسمة ورقم الآية فوقها في منتصفها.
 */
class MedallionReplacementSpan(
    private val number: String,
    private val sizePx: Int,
    private val ink: Int,
    private val art: Bitmap?,           // رسمة الشارة
    private val typeface: Typeface?,    // خطّ رقم الآية
) : ReplacementSpan() {
    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        color = ink
        textAlign = Paint.Align.CENTER
        typeface = this@MedallionReplacementSpan.typeface
    }

    /**
     * The width is always sizePx, whatever the covered text.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // ارفع الأعلى إلى ارتفاع الشارة كي تُرسم دائرتها كاملةً لا مقصوصة عند أعلى السطر.
        fm?.let {
            // Ascent is negative, so taking the minimum reserves at least sizePx above the
            // baseline. With ascent -30 and sizePx 44 it becomes -44, and descent is never
            // negative.
            it.ascent = minOf(it.ascent, -sizePx)
            it.descent = maxOf(it.descent, 0)
        }
        return sizePx
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        val rect = RectF(x, (y - sizePx).toFloat(), x + sizePx, y.toFloat())   // قاعدةُ الشارة = خط أساس السطر
        art?.let { canvas.drawBitmap(it, null, rect, null) }
        // يُرسم الرقم بقلم الشارة الخاص لا بقلم السطر.
        this.paint.textSize = sizePx * 0.40f
        val fm = this.paint.fontMetrics
        val cx = rect.centerX()
        val cy = rect.centerY()
        // Subtracting half of ascent + descent centers the number's glyph box on the rect's
        // center.
        canvas.drawText(number, cx, cy - (fm.ascent + fm.descent) / 2f, this.paint)
    }
}
