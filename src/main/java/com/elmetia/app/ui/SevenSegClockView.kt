/*
 * Renders a short string either as one line of centered text in a chosen font or as seven-segment
 * LED digits built from rounded rectangles, with an optional glow from a shadow layer. The
 * measured height is derived from the given width and the text, so changing the text or the mode
 * triggers a relayout, and every draw reads the current height. In segment mode onDraw walks the
 * characters left to right, advancing an x cursor by a per-character cell width that units()
 * mirrors in proportion. For each digit, drawDigit looks up the segment mask and draws the lit
 * bars. The paint and rect are shared across draw calls, so each draw clears the shadow layer when
 * it finishes.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Draws a clock/counter string ("HH:MM" or "MM:SS") either as plain glowing
 * text in [smoothFaceName] or as classic glowing seven-segment LED digits.
 * The segment mode supports digits 0-9 and ':'; any other character is
 * rendered blank. Size it by width; height follows automatically.
 */
class SevenSegClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Changing the text requests a layout because the measured height depends on the characters
     * and their count.
     */
    var text: String = ""
        set(v) { field = v; requestLayout(); invalidate() }

    var digitColor: Int = 0xFF5BF3FF.toInt()
        set(v) { field = v; invalidate() }

    var glowColor: Int = 0x995BF3FF.toInt()
        set(v) { field = v; invalidate() }

    /** Font family for the smooth text mode. */
    var smoothFaceName: String = "sans-serif-medium"
        set(v) { field = v; smoothFace = null; invalidate() }

    /**
     * When true the clock is drawn as centered text in [smoothFaceName]
     * instead of the seven-segment LEDs.
     */
    var smooth: Boolean = true
        set(v) { field = v; requestLayout(); invalidate() }

    /**
     * Width of a digit cell as a fraction of the view height; a '1' uses 52% of it, and
     * colonRatio, gapRatio and thicknessRatio are likewise fractions of the height.
     */
    var digitRatio: Float = 0.6f
        set(v) { field = v; requestLayout(); invalidate() }
    private val colonRatio = 0.2f
    private val gapRatio = 0.11f
    private val thicknessRatio = 0.175f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()
    private var smoothFace: Typeface? = null

    init {
        // Software layer so the shadow-layer glow renders reliably.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Total width of the text in units of view height, matching the advances onDraw uses in
     * segment mode. For "12:34" it is 0.312 + 0.6 + 0.2 + 0.6 + 0.6 plus four gaps of 0.11, giving
     * 2.752. Empty text returns 1, so the caller never divides by zero.
     */
    private fun units(): Float {
        if (text.isEmpty()) return 1f
        var u = 0f
        for (ch in text) u += if (ch == ':') colonRatio
            else if (ch == '1') digitRatio * 0.52f else digitRatio
        u += gapRatio * (text.length - 1).coerceAtLeast(0)
        return u.coerceAtLeast(0.001f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height is computed from width. Smooth mode assumes each character takes 0.62 of the
        // height, so "12:34" at 600 px gives 600 / 3.1 = 193. Segment mode adds 0.18, twice the
        // leading margin, to units(), so 600 px gives 600 / 2.932 = 204.
        val h = if (smooth) (w / (text.length.coerceAtLeast(1) * 0.62f)).toInt().coerceAtLeast(1)
                else (w / (units() + 0.18f)).toInt().coerceAtLeast(1)
        setMeasuredDimension(w, h)
    }

    /** Half the measured width of [text] in the smooth font at the current height. */
    fun digitHalfWidth(): Float {
        // When the text is empty or the view has not been laid out yet, half the view width is
        // returned instead of a measurement.
        if (text.isEmpty() || width <= 0 || height <= 0) return width.toFloat() / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Uses the cached face if onDraw has already built one, and otherwise builds one without
        // storing it; the size and tabular figures match the smooth drawing, so the result agrees
        // with what is drawn.
        p.typeface = smoothFace ?: try {
            Typeface.create(smoothFaceName, Typeface.NORMAL)
        } catch (e: Throwable) {
            Typeface.SANS_SERIF
        }
        p.textSize = height * 0.92f
        p.fontFeatureSettings = "tnum"
        return p.measureText(text) / 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (text.isEmpty() || width <= 0) return
        if (smooth) {
            val face = smoothFace ?: try {
                Typeface.create(smoothFaceName, Typeface.NORMAL)
            } catch (e: Throwable) {
                Typeface.SANS_SERIF
            }
            // The face stays cached until smoothFaceName changes, which clears it.
            smoothFace = face
            // Soft bloom in the glow color; none when the glow is fully transparent.
            val glowAlpha = (glowColor ushr 24) and 0xFF
            paint.setShadowLayer(
                if (glowAlpha == 0) 0f else height * 0.075f, 0f, 0f, glowColor
            )
            paint.color = digitColor
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = face
            paint.textSize = height * 0.92f
            paint.fontFeatureSettings = "tnum"
            paint.letterSpacing = 0f
            // Because ascent is negative, subtracting the average of descent and ascent puts the
            // middle of the font's extent at the vertical center.
            val baseline = height * 0.5f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(text, width / 2f, baseline, paint)
            // Clean up so the next frame starts from a known state.
            paint.letterSpacing = 0f
            paint.textAlign = Paint.Align.LEFT
            paint.setShadowLayer(0f, 0f, 0f, 0)
            return
        }
        val h = height.toFloat()
        // At a height of 200 px the bars are 35 px thick, the gaps are 22 px, and the first cell
        // starts at x = 18.
        val t = h * thicknessRatio
        val gap = h * gapRatio
        // Leading margin before the first character.
        var x = h * 0.09f

        paint.color = digitColor
        val glowAlpha = (glowColor ushr 24) and 0xFF
        paint.setShadowLayer(if (glowAlpha == 0) 0f else h * 0.085f, 0f, 0f, glowColor)

        for (ch in text) {
            // A colon is two dots in a cell 0.2 of the height wide, placed one third and two
            // thirds down; at 200 px they have radius 14.7 and sit at y 66 and 134.
            if (ch == ':') {
                val cw = h * colonRatio
                val cx = x + cw / 2f
                val r = t * 0.42f
                canvas.drawCircle(cx, h * 0.33f, r, paint)
                canvas.drawCircle(cx, h * 0.67f, r, paint)
                x += cw + gap
            } else {
                // Characters other than digits and ':' still take a full digit cell and advance x,
                // but drawDigit draws nothing for them, which leaves a blank.
                val dw = if (ch == '1') h * digitRatio * 0.52f else h * digitRatio
                drawDigit(canvas, ch, x, 0f, dw, h, t)
                x += dw + gap
            }
        }
        paint.setShadowLayer(0f, 0f, 0f, 0)
    }

    private fun drawDigit(
        canvas: Canvas, c: Char, x: Float, y: Float, w: Float, h: Float, t: Float
    ) {
        // The mask selects the lit segments: A top, B upper right, C lower right, D bottom, E
        // lower left, F upper left and G middle, as the coordinates below show.
        val mask = MASKS[c] ?: return
        val m = t / 2f
        val l: Float
        val r: Float
        if (c == '1') { // "1" has a narrow cell; its segments sit at the cell center
            // A '1' gets a narrow column 1.24 t wide, centered in its cell, so its right-hand
            // segments sit in the middle; other digits keep 0.42 t clear of each cell edge.
            l = x + w / 2f - t * 0.62f
            r = x + w / 2f + t * 0.62f
        } else {
            l = x + t * 0.42f
            r = x + w - t * 0.42f
        }
        val top = y
        val bot = y + h
        val mid = y + h / 2f
        val inset = t * 0.55f // shifts vertical segments away from the middle bar
        // Vertical bars start 0.45 t from the top and end at mid - inset, just short of the middle
        // bar. At h 200 and t 35 the upper bar runs from 15.75 to 80.75, while the middle bar
        // spans 82.5 to 117.5.
        val vTop = y + t - inset
        val vBot = y + h - t + inset
        // The top and bottom bars are centered half a thickness inside the cell, so their outer
        // edges sit flush with the cell edges.
        if (mask and SEG_A != 0) horizontal(canvas, l, r, top + m, t)
        if (mask and SEG_G != 0) horizontal(canvas, l, r, mid, t)
        if (mask and SEG_D != 0) horizontal(canvas, l, r, bot - m, t)
        if (mask and SEG_F != 0) vertical(canvas, l + m, vTop, mid - inset, t)
        if (mask and SEG_B != 0) vertical(canvas, r - m, vTop, mid - inset, t)
        if (mask and SEG_E != 0) vertical(canvas, l + m, mid + inset, vBot, t)
        if (mask and SEG_C != 0) vertical(canvas, r - m, mid + inset, vBot, t)
    }

    /**
     * Both bar helpers reuse the single rect field and round the corners by 30% of the thickness.
     */
    private fun horizontal(canvas: Canvas, x1: Float, x2: Float, cy: Float, t: Float) {
        rect.set(x1, cy - t / 2f, x2, cy + t / 2f)
        val rr = t * 0.3f
        canvas.drawRoundRect(rect, rr, rr, paint)
    }

    private fun vertical(canvas: Canvas, cx: Float, y1: Float, y2: Float, t: Float) {
        rect.set(cx - t / 2f, y1, cx + t / 2f, y2)
        val rr = t * 0.3f
        canvas.drawRoundRect(rect, rr, rr, paint)
    }

    private companion object {
        const val SEG_A = 1
        const val SEG_B = 2
        const val SEG_C = 4
        const val SEG_D = 8
        const val SEG_E = 16
        const val SEG_F = 32
        const val SEG_G = 64

        /**
         * Only 0 to 9 are mapped; a missing key makes drawDigit return without drawing.
         */
        val MASKS = mapOf(
            '0' to (SEG_A or SEG_B or SEG_C or SEG_D or SEG_E or SEG_F),
            '1' to (SEG_B or SEG_C),
            '2' to (SEG_A or SEG_B or SEG_D or SEG_E or SEG_G),
            '3' to (SEG_A or SEG_B or SEG_C or SEG_D or SEG_G),
            '4' to (SEG_B or SEG_C or SEG_F or SEG_G),
            '5' to (SEG_A or SEG_C or SEG_D or SEG_F or SEG_G),
            '6' to (SEG_A or SEG_C or SEG_D or SEG_E or SEG_F or SEG_G),
            '7' to (SEG_A or SEG_B or SEG_C),
            '8' to (SEG_A or SEG_B or SEG_C or SEG_D or SEG_E or SEG_F or SEG_G),
            '9' to (SEG_A or SEG_B or SEG_C or SEG_D or SEG_F or SEG_G)
        )
    }
}
