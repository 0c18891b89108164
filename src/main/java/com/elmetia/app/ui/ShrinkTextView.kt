/*
 * Picks the largest text size, in half-sp steps from maxSp down to minSp, at which the text fits
 * the available width within the view's maxLines, then runs the normal TextView measure at that
 * size. fitsAt performs the test: a plain width check for one line, or a StaticLayout line count
 * for more. The chosen size is cached against the text, width, line limit, size bounds and
 * typeface.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/** Shrinks its font so text up to [maxLines] fits the width. Single-line
 *  text uses simple width-fit measurement; multi-line text is measured with
 *  a real StaticLayout. */
class ShrinkTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    var minSp = 7f
    var maxSp = 12f
    private var cacheKey: String? = null
    private var cachedSp = -1f

    /**
     * Changing the typeface changes glyph widths, so the cached size is dropped.
     */
    override fun setTypeface(tf: Typeface?) {
        cacheKey = null
        cachedSp = -1f
        super.setTypeface(tf)
    }
    override fun setTypeface(tf: Typeface?, style: Int) {
        cacheKey = null
        cachedSp = -1f
        super.setTypeface(tf, style)
    }

    private fun fitsAt(paint: TextPaint, txt: String, availW: Int, lines: Int): Boolean {
        if (txt.isEmpty()) return true
        if (lines <= 1) {
            return paint.measureText(txt) <= availW
        }
        val layout = StaticLayout.Builder
            .obtain(txt, 0, txt.length, paint, availW)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(includeFontPadding)
            .build()
        return layout.lineCount <= lines
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width inside the compound padding counts toward the fit.
        val avail = MeasureSpec.getSize(widthMeasureSpec) -
            compoundPaddingLeft - compoundPaddingRight
        // With no width constraint there is nothing to fit against, so the current size is kept.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || avail <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); return
        }
        val txt = text?.toString().orEmpty()
        // Only a maxLines of 1..50 is honored; anything else counts as one line.
        val lines = maxLines.let { if (it in 1..50) it else 1 }
        // Repeated identical measure passes reuse the cached size instead of
        // re-running the shrink loop; the cache is cleared on typeface change.
        val key = "$txt|$avail|$lines|$minSp|$maxSp|${paint.typeface?.hashCode()}"
        if (key == cacheKey && cachedSp > 0f) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, cachedSp)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Measuring on a copy keeps the trial sizes off the live paint.
        val measurePaint = TextPaint(paint)
        val scaled = resources.displayMetrics.scaledDensity
        var sp = maxSp
        // With the defaults it tries 12, 11.5 and so on down to 7.5; if none of them fits, the
        // loop exits at 7 and uses that size without testing it.
        while (sp > minSp) {
            measurePaint.textSize = sp * scaled
            if (fitsAt(measurePaint, txt, avail, lines)) break
            sp -= 0.5f
        }
        cacheKey = key
        cachedSp = sp
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
