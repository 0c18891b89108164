/*
 * A standalone square View that draws the shared marker art and the centered verse number, always
 * measuring itself as sizePx by sizePx.
 */
package com.elmetia.app.quran

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.view.View

/**
 * شارة نهاية آية (الرسمة + الرقم) كـ View مربّع مستقل بضلع sizePx.
 */
class MedallionView(ctx: Context, number: String, sizePx: Int, ink: Int) : View(ctx) {
    private val art = MedallionArt.get(ctx)
    private val text = number
    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        color = ink
        textAlign = Paint.Align.CENTER
        typeface = MushafViews.quranTypeface(ctx)
    }
    private val side = sizePx
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's measure specs and always requests side × side.
        setMeasuredDimension(side, side)
    }
    override fun onDraw(canvas: Canvas) {
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        art?.let { canvas.drawBitmap(it, null, rect, null) }
        // Scales with the actual laid-out height rather than sizePx: a height of 50 gives 21px
        // text.
        paint.textSize = height * 0.42f
        val fm = paint.fontMetrics
        val cx = rect.centerX()
        val cy = rect.centerY()
        // Shifting the baseline by half of ascent + descent centers the number vertically.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
    }
}
