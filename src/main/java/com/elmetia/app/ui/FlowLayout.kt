/*
 * Places children in rows that run from the start edge and wrap when the next child would pass the
 * available width. In RTL layouts the rows are aligned to the right. onMeasure decides the row
 * breaks and stores them in rows as child index ranges. onLayout reuses those ranges, so layout
 * must follow a measure pass over the same children.
 */
package com.elmetia.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A wrapping horizontal layout — children flow along a row and break onto a new row when
 * they don't fit, instead of overflowing. Children are measured with an unspecified height,
 * so their content is not clipped vertically.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    var hGap = 0
    var vGap = 0

    private val rows = mutableListOf<IntRange>() // child index ranges, per row

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width left after padding, never negative; it limits each child's width and the width of
        // each row.
        val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        val childSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST)

        rows.clear()
        var rowW = 0
        var rowH = 0
        var maxUsedW = 0
        var totalH = 0
        var rowStart = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val w = child.measuredWidth.coerceAtMost(available)
            val h = child.measuredHeight
            // A child starts a new row only when the current row already holds something, so a
            // child wider than the row still gets a row of its own. For example, with 200
            // available and hGap 10, widths 120 and 90 need 220 and split into two rows.
            if (rowW > 0 && rowW + hGap + w > available) {
                rows.add(rowStart until i)
                totalH += rowH + vGap
                maxUsedW = maxOf(maxUsedW, rowW)
                rowW = 0; rowH = 0; rowStart = i
            }
            rowW += (if (rowW > 0) hGap else 0) + w
            rowH = maxOf(rowH, h)
        }
        // Closes the last row; with no children, rows stays empty and the measured size is just
        // the padding.
        if (childCount > 0) {
            rows.add(rowStart until childCount)
            totalH += rowH
            maxUsedW = maxOf(maxUsedW, rowW)
        }
        setMeasuredDimension(
            resolveSize(maxUsedW + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(totalH + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val available = ((r - l) - paddingLeft - paddingRight).coerceAtLeast(0)
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var y = paddingTop
        for (row in rows) {
            var rowW = 0
            var rowH = 0
            var cnt = 0
            for (i in row) {
                val c = getChildAt(i)
                if (c.visibility == View.GONE) continue
                rowW += (if (cnt > 0) hGap else 0) + c.measuredWidth
                rowH = maxOf(rowH, c.measuredHeight)
                cnt++
            }
            // In RTL each row is pushed to the right edge: with 300 available and a row 188 wide,
            // the first child starts at 112.
            var x = if (rtl) available - rowW else 0
            for (i in row) {
                val c = getChildAt(i)
                if (c.visibility == View.GONE) continue
                val cw = c.measuredWidth
                c.layout(paddingLeft + x, y, paddingLeft + x + cw, y + c.measuredHeight)
                x += cw + hGap
            }
            y += rowH + vGap
        }
    }
}
