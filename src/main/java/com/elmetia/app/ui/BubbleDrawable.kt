/*
 * Draws a chat bubble: a rounded body with a pointed tail at the bottom right, filled with a
 * diagonal gradient, darkened along its bottom edge and outlined by a thin gradient stroke. build
 * turns the current bounds into a single path, which is rebuilt on every bounds change and lazily
 * in draw. draw paints its three layers over that path in order. The dark flag picks the colour
 * sets, and d scales every size.
 */
package com.elmetia.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * فقاعة دردشة بزاوية سفلية مسنّنة، تعبئة بتدرج قطري، ظلّ داخلي خفيف
 * على الشريط السفلي، وإطار رفيع بتدرج قطري.
 * الأبعاد تُضرب بـ density حتى تظل نسب الفقاعة ثابتة في كل الشاشات.
 */
class BubbleDrawable(
    private val dark: Boolean,
    private val d: Float
) : Drawable() {

    private val path = Path()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val inner = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tailW = 13f * d
    private val tailH = 9f * d
    private val corner = 20f * d

    private fun build() {
        val b = bounds
        // With empty bounds the previous path is kept, so draw then has nothing new to use.
        if (b.width() <= 0 || b.height() <= 0) return
        val l = b.left.toFloat()
        val t = b.top.toFloat()
        // The body leaves tailW on the right and tailH at the bottom for the tail. With d = 2 and
        // bounds 0,0,200,100, the body ends at r = 174 and bo = 82, and the tail tip lands at
        // (174,100).
        val r = b.right.toFloat() - tailW
        val bo = b.bottom.toFloat() - tailH

        path.reset()
        path.addRoundRect(RectF(l, t, r, bo), corner, corner, Path.Direction.CW)
        // زاوية سفلية مسنّنة حادة تُدمج مع جسم الفقاعة
        val tail = Path().apply {
            moveTo(r - tailW * 1.9f, bo - corner * 0.55f)
            lineTo(r, b.bottom.toFloat())
            lineTo(r - tailW * 0.35f, bo - corner * 0.25f)
            close()
        }
        // The union merges tail and body into one outline, so the fill and the stroke show no seam
        // between them.
        path.op(tail, Path.Op.UNION)
    }

    override fun onBoundsChange(bounds: Rect) = build()

    override fun draw(canvas: Canvas) {
        // A drawable whose bounds never changed has had no onBoundsChange, so the path is built
        // here on first draw.
        if (path.isEmpty) build()
        val b = bounds
        // تعبئة بتدرج قطري ناعم: أوضح أعلى يميل لداكن أسفل
        val topC: Int
        val midC: Int
        val botC: Int
        if (dark) {
            topC = 0xFF2A3C34.toInt(); midC = 0xFF1B2620.toInt(); botC = 0xFF141D19.toInt()
        } else {
            topC = 0xFFF4FBF6.toInt(); midC = 0xFFE5F1E9.toInt(); botC = 0xFFD9EADF.toInt()
        }
        // The gradient runs corner to corner across the full bounds, with the middle colour at
        // 58%.
        fill.shader = LinearGradient(
            b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
            intArrayOf(topC, midC, botC),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawPath(path, fill)

        // ظلّ داخلي خفيف على الشريط السفلي من الفقاعة (داخل القص فقط)
        inner.shader = LinearGradient(
            b.left.toFloat(), b.bottom - 34f * d, b.left.toFloat(), b.bottom.toFloat(),
            if (dark) intArrayOf(0, 0x66000000)
            else intArrayOf(0, 0x33143C2E),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        canvas.save()
        // Clipping keeps the 34dp bottom band inside the bubble shape, tail included, and restore
        // drops the clip before the rim is drawn.
        canvas.clipPath(path)
        canvas.drawRect(b.left.toFloat(), b.bottom - 34f * d, b.right.toFloat(), b.bottom.toFloat(), inner)
        canvas.restore()

        // إطار رفيع بتدرج قطري
        rim.strokeWidth = 1.1f * d
        rim.shader = LinearGradient(
            b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
            if (dark)
                intArrayOf(0x55A8F0CE, 0x2214E08A, 0x1414E08A)
            else
                intArrayOf(0xFFFFFFFF.toInt(), 0x66FFFFFF, 0x2215503C), // لمعة بيضاء
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        // The stroke is centred on the path, so half of its width lies outside the filled shape.
        canvas.drawPath(path, rim)
    }

    /**
     * Alpha and the colour filter are applied to the fill paint.
     */
    override fun setAlpha(alpha: Int) { fill.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { fill.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
