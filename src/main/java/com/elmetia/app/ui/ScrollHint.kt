/*
 * Adds a slim scroll-position bar below a horizontal scroller. attach defers to the scroller's
 * queue, inserts a Bar right after the scroller in its parent LinearLayout, and wires scroll and
 * layout listeners that redraw the bar. On every draw, Bar reads the scroller's width, its first
 * child's width and scrollX, so it keeps no position state of its own. Every step swallows
 * failures and leaves the row as it was.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

/**
 * A thin, themed "this scrolls" indicator placed directly under any horizontal chip
 * row that overflows its container on a narrow screen. It draws a track + thumb
 * position with Canvas primitives — no font dependency, renders identically everywhere.
 *
 * Uses translucent dark ink when the theme's primary text is dark, and translucent
 * white ink otherwise, so it stays unobtrusive without disappearing.
 */
object ScrollHint {

    private const val TAG_MARK = "scroll_hint_bar"

    /**
     * Adds a "scrollable" hint under [scroller]. No-ops if it is not inside a
     * LinearLayout or the child right after it is already a hint bar. When the content
     * fits, the bar draws nothing. The bar is inserted right after the
     * HorizontalScrollView in its parent, at full width.
     */
    fun attach(scroller: HorizontalScrollView) {
        try {
            // Posting waits until the scroller is attached and laid out, so its parent and sizes
            // are known.
            scroller.post {
                try {
                    val parent = scroller.parent as? LinearLayout ?: return@post
                    if (parent.getChildAt(parent.indexOfChild(scroller) + 1)?.tag == TAG_MARK) return@post
                    val bar = Bar(scroller.context, scroller).apply { tag = TAG_MARK }
                    val index = parent.indexOfChild(scroller)
                    // The bar's height and its top margin are both 4dp, for example 12px each at
                    // density 3.
                    val h = (4f * scroller.resources.displayMetrics.density).toInt()
                    val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h).apply {
                        topMargin = (4f * scroller.resources.displayMetrics.density).toInt()
                    }
                    parent.addView(bar, index + 1, lp)

                    // This sets the scroller's single scroll listener and replaces any set before.
                    scroller.setOnScrollChangeListener { _, _, _, _, _ -> bar.invalidate() }
                    scroller.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> bar.invalidate() }

                    // Redraw a few times as the row lays out and fonts/chips settle.
                    bar.post { bar.invalidate() }
                    bar.postDelayed({ bar.invalidate() }, 350)
                    bar.postDelayed({ bar.invalidate() }, 1200)
                } catch (_: Throwable) { /* cosmetic only */ }
            }
        } catch (_: Throwable) { /* cosmetic only */ }
    }

    class Bar(ctx: Context, private val host: HorizontalScrollView) : View(ctx) {

        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF.toInt() }
        private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt() }
        // Translucent ink for the light theme, lighter ink for dark.
        private val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22000000 }
        private val darkThumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }

        /**
         * A light theme means dark primary text: black text gives luminance 0 and true, white
         * gives 1 and false, and any failure picks false, which selects the white inks.
         */
        private val isLight by lazy {
            try {
                val tv = TypedValue()
                ctx.theme.resolveAttribute(android.R.attr.textColorPrimary, tv, true)
                // A non-zero resourceId means the attribute points at a colour resource, which is
                // resolved; otherwise the raw data holds the colour itself.
                val c = if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
                val lum = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0
                lum < 0.5
            } catch (_: Throwable) { false }
        }

        private fun contentWidth(): Int = try { host.getChildAt(0)?.width ?: 0 } catch (_: Throwable) { 0 }

        /**
         * The content must exceed the viewport by more than 1px, and the scroller must already be
         * measured.
         */
        private fun scrollable(): Boolean = contentWidth() > host.width + 1 && host.width > 0

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat(); if (w <= 0) return
            val h = height.toFloat()
            val pad = h / 2f
            if (!scrollable()) return // stays invisible when the row fits, so no layout shift

            val cw = contentWidth().toFloat()
            // Thumb length follows the visible share of the content, floored at 8% and at 1.5× the
            // bar height; showing 300px of 900 gives a third.
            val visFrac = (host.width / cw).coerceIn(0.08f, 1f)
            val thumbW = (w * visFrac).coerceAtLeast(pad * 3f)
            val maxScroll = (cw - host.width).coerceAtLeast(1f)
            // With content 900, viewport 300 and scrollX 300, maxScroll is 600 and frac is 0.5, so
            // a 100px thumb on a 300px bar starts at 100.
            val frac = (host.scrollX / maxScroll).coerceIn(0f, 1f)
            val thumbX = frac * (w - thumbW)

            // A corner radius of half the height gives both shapes pill-shaped ends.
            canvas.drawRoundRect(0f, 0f, w, h, pad, pad, if (isLight) dark else track)
            canvas.drawRoundRect(thumbX, 0f, thumbX + thumbW, h, pad, pad, if (isLight) darkThumb else thumb)
        }
    }
}
