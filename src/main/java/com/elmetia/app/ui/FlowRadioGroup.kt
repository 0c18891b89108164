/*
 * A radio group that places its buttons in wrapping rows, mirrored for RTL, with an 8 dp gap
 * between buttons and between rows. onMeasure adds up the size of the rows. equalise then applies
 * the same break rule again and stretches each shorter button to its row's tallest height.
 * onLayout applies the break rule once more, so the positions match the measured rows.
 */
package com.elmetia.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioGroup

/**
 * A RadioGroup that wraps its children onto multiple rows instead of forcing
 * them onto one line.
 */
class FlowRadioGroup @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : RadioGroup(context, attrs) {

    private val gap = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val maxW = MeasureSpec.getSize(widthSpec) - paddingLeft - paddingRight
        var rowW = 0
        var rowH = 0
        var totalH = 0
        var maxUsedW = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            // A height spec of 0 is unspecified mode, so buttons take their natural height; the
            // width passed here is the parent size from which each button's own layout params
            // derive its width.
            measureChild(c, MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.EXACTLY), 0)
            val w = c.measuredWidth
            // rowW already ends with a gap, so the check counts the gap before the new button:
            // with gap 8 and maxW 200, widths 100 and 100 need 208 and wrap.
            if (rowW > 0 && rowW + w > maxW) {
                totalH += rowH + gap
                rowW = 0
                rowH = 0
            }
            rowW += w + gap
            rowH = maxOf(rowH, c.measuredHeight)
            // Subtracting the trailing gap gives the row's real width.
            maxUsedW = maxOf(maxUsedW, rowW - gap)
        }
        // Every child in a row is forced to that row's tallest height, so
        // variable-height labels line up in straight rows.
        equalise(maxW)
        // The last row's height is added only here, because the loop adds a row's height only when
        // the next row starts.
        setMeasuredDimension(
            resolveSize(maxUsedW + paddingLeft + paddingRight, widthSpec),
            resolveSize(totalH + rowH + paddingTop + paddingBottom, heightSpec),
        )
    }

    private fun equalise(maxW: Int) {
        val rows = ArrayList<MutableList<View>>()
        var cur = ArrayList<View>()
        var rowW = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val w = c.measuredWidth
            if (rowW > 0 && rowW + w > maxW) {
                rows.add(cur)
                cur = ArrayList()
                rowW = 0
            }
            cur.add(c)
            rowW += w + gap
        }
        if (cur.isNotEmpty()) rows.add(cur)
        for (row in rows) {
            val rh = row.maxOf { it.measuredHeight }
            for (v in row) {
                // Only shorter buttons are measured again, at their own width and the row height,
                // both exact.
                if (v.measuredHeight != rh) {
                    v.measure(
                        MeasureSpec.makeMeasureSpec(v.measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY),
                    )
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = (r - l) - paddingLeft - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var y = paddingTop
        var x = 0          // width used in the current row
        var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val w = c.measuredWidth
            val h = c.measuredHeight
            if (x > 0 && x + w > maxW) {       // wrap to the next row
                y += rowH + gap
                x = 0
                rowH = 0
            }
            // In RTL, x counts from the right edge, so a button's left side is maxW minus the
            // width already used and minus its own width.
            val cl = if (rtl) paddingLeft + maxW - x - w else paddingLeft + x
            c.layout(cl, y, cl + w, y + h)
            x += w + gap
            rowH = maxOf(rowH, h)
        }
    }
}
