/*
 * Custom view that draws a counter as a ring: a full circular track, an arc swept clockwise from
 * the top in proportion to current over target, and both numbers in Arabic-Indic digits with a
 * caption beneath. setProgress normalises the values and requests a redraw. onDraw then reads
 * them, fetches fresh colours from palette and scales strokes and text by screen density.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import com.google.android.material.R
import com.google.android.material.color.MaterialColors
import kotlin.math.min

/**
 * A circular "progress ring" counter: a thin track arc with a progress arc and the
 * count (current/target) in the centre. Colours come from the Material theme
 * attributes, so it follows light/dark and dynamic colour.
 */
class RingCounterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Theme-resolved colours, computed in [palette]. [background] is the theme's
     * background colour the ring is checked against.
     */
    class Palette(
        val text: Int,       // the count digits
        val sub: Int,        // the caption beneath it
        val track: Int,      // the unfilled ring
        val progress: Int,   // the filling arc
        val done: Int,       // the arc once the target is reached
        val background: Int  // the theme background
    )

    /**
     * onDraw reads these public values. setProgress keeps target at least 1 and complete in step
     * with current, but assigning them directly skips that and the redraw.
     */
    var current = 0
    var target = 1
    var complete = false

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val prog = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    fun setProgress(c: Int, t: Int) {
        current = c
        // A target of zero or less becomes 1, so the sweep division never sees zero; for example,
        // setProgress(3, 0) stores target 1 and marks the counter complete.
        target = t.coerceAtLeast(1)
        complete = current >= target
        invalidate()
    }

    /**
     * Arabic-Indic numerals (٠١٢٣٤٥٦٧٨٩): every character is shifted by 0x630,
     * which maps ASCII digits onto the Arabic-Indic digit block.
     */
    private fun arDigits(n: Int): String = buildString {
        // Each character is shifted separately, so '4' (0x34) becomes 0x664 and multi-digit
        // numbers keep their order.
        n.toString().forEach { c ->
            append(c + 1584)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        val stroke = 9f * d

        // Resolving the palette on every draw lets a theme or night-mode change appear on the next
        // redraw without stored state.
        val p = palette(context)
        track.color = p.track
        track.strokeWidth = stroke
        prog.color = if (complete) p.done else p.progress
        prog.strokeWidth = stroke

        text.color = p.text
        text.textSize = 30f * d
        text.isFakeBoldText = true
        sub.color = p.sub
        sub.textSize = 11f * d

        val cx = width / 2f
        val cy = height / 2f
        // The stroke straddles the path, so subtracting the whole stroke leaves half a stroke of
        // margin; a 200×150 view at density 2 gives a stroke of 18 and a radius of 57.
        val radius = min(width, height) / 2f - stroke
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        canvas.drawArc(rect, 0f, 360f, false, track)               // full track
        // current is capped at target, so overshoot draws a full ring; current 3 of target 7
        // sweeps 3/7 × 360 ≈ 154°.
        val sweep = (current.coerceAtMost(target).toFloat() / target) * 360f
        canvas.drawArc(rect, -90f, sweep, false, prog)             // progress from 12 o'clock

        // Both lines are centred horizontally: the numbers sit 4dp below the centre and the
        // caption 24dp below, with the caption text switching once complete.
        canvas.drawText("${arDigits(current)}/${arDigits(target)}", cx, cy + 4f * d, text)
        canvas.drawText(if (complete) "تم" else "اضغط للعدّ", cx, cy + 24f * d, sub)
    }

    companion object {
        /**
         * Colours from the theme. The "done" colour is a fixed green when it clears a
         * 3:1 contrast against the theme background, otherwise the primary colour.
         */
        fun palette(context: Context): Palette {
            // Each lookup falls back to a fixed colour when the theme lacks the attribute, and
            // primary falls back to the resolved on-background colour.
            val bg = MaterialColors.getColor(context, android.R.attr.colorBackground, Color.WHITE)
            val onBg = MaterialColors.getColor(context, R.attr.colorOnBackground, Color.BLACK)
            val primary = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, onBg)
            val green = 0xFF0E8A5F.toInt()
            val done = if (ColorUtils.calculateContrast(green, bg) >= 3.0) green else primary
            return Palette(
                text = onBg,
                sub = withAlpha(onBg, 0.78f),
                // The unfilled track is a faint wash of the text colour.
                track = withAlpha(onBg, 0.28f),
                progress = primary,
                done = done,
                background = bg
            )
        }

        /**
         * Alpha is truncated and replaces any existing alpha, so 0.78 gives 198 and 0.28 gives 71
         * out of 255.
         */
        private fun withAlpha(color: Int, alpha: Float): Int =
            ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())
    }
}
