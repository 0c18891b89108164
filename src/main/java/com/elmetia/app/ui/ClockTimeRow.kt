/*
 * Lays out a clock row in which the digit view spans the full width and a second view sits just
 * right of the digits' centre, vertically centred on them. onMeasure sizes both children and takes
 * the digits' height, and onLayout then positions them.
 */
package com.elmetia.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A two-child clock row with unclipped children. Child 0 (the digits) is
 * measured and laid out at the full row width; child 1 is measured with an
 * at-most width and placed right of centre, past the digits' half width
 * (see [SevenSegClockView.digitHalfWidth]) plus a 5dp gap, vertically
 * centred on child 0. The row takes child 0's height.
 */
class ClockTimeRow(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    constructor(context: Context) : this(context, null)

    init {
        // Lets either child draw past its own bounds without this row clipping it.
        clipChildren = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Both children must be present: index 0 is the digits and index 1 the trailing view.
        val digits = getChildAt(0)
        val colon = getChildAt(1)
        digits.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        colon.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val height = digits.measuredHeight
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val digits = getChildAt(0)
        val colon = getChildAt(1)
        digits.layout(0, 0, width, digits.measuredHeight)
        // If index 0 is not a SevenSegClockView, half the row width is used instead.
        val half = (digits as? SevenSegClockView)?.digitHalfWidth() ?: (width / 2f)
        val gap = (5f * resources.displayMetrics.density).toInt()
        // Child 1 starts half a digit width plus a 5dp gap right of the centre,
        // clamped so it stays inside the row.
        var colonLeft = (width / 2f + half + gap).toInt()
        // Example: width 400, half 80 and density 2 give 200 + 80 + 10 = 290; a 40 px child fits
        // there, but a 150 px child is pulled back to 250 so its right edge meets the row's.
        colonLeft = minOf(colonLeft, width - colon.measuredWidth)
        val midY = digits.measuredHeight / 2
        colon.layout(colonLeft, midY - colon.measuredHeight / 2, colonLeft + colon.measuredWidth, midY - colon.measuredHeight / 2 + colon.measuredHeight)
    }
}
