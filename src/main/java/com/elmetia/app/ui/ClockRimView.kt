/*
 * Draws a glass-like rim for the clock card as four stacked rounded rectangles, each painted with
 * a vertical gradient shader. onSizeChanged rebuilds every shader from the new height. onDraw
 * derives all insets and corner radii from the rim stroke width and the display density, so the
 * layers stay concentric at any size.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * The clock card's glass rim, drawn as rounded rects with vertical gradients.
 *
 * Passes in draw order: a broad top sheen, a wide inner stroke that darkens
 * toward the bottom, a hairline inside the rim, and the outer rim stroke on top.
 */
class ClockRimView(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    constructor(context: Context) : this(context, null)

    /**
     * Converts the dp constants below into pixels.
     */
    private val density = resources.displayMetrics.density

    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
    }

    private val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 7f * density
    }

    private val hair = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The shaders are tied to the current height; if building them throws, the paints keep
        // whatever shader they had before.
        runCatching {
            val gh = h.toFloat()
            rim.shader = LinearGradient(
                0f, 0f, 0f, gh,
                intArrayOf(
                    0xE6FFFFFF.toInt(),  // bright top crest
                    0x66FFFFFF,
                    0x1AFFFFFF,
                    0x66000000,  // dark bottom land
                ),
                floatArrayOf(0f, 0.30f, 0.65f, 1f),
                Shader.TileMode.CLAMP,
            )
            // Ends at 42% of the height, matching the sheen rectangle's bottom edge in onDraw, so
            // the fade reaches transparent exactly at that edge.
            sheen.shader = LinearGradient(
                0f, 0f, 0f, gh * 0.42f,
                intArrayOf(0x2EFFFFFF, 0x00FFFFFF),
                null,
                Shader.TileMode.CLAMP,
            )
            inner.shader = LinearGradient(
                0f, 0f, 0f, gh,
                intArrayOf(0x00000000, 0x00000000, 0x59000000),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
            hair.shader = LinearGradient(
                0f, 0f, 0f, gh,
                intArrayOf(0x59FFFFFF, 0x00FFFFFF),
                null,
                Shader.TileMode.CLAMP,
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the rim stroke is added so the stroke's outer edge sits 1.4dp inside the bounds; at
        // density 2 the inset is 2.8 + 2.2 = 5 px and the radius 60 − 5 = 55 px.
        val inset = 1.4f * density + rim.strokeWidth / 2f
        val radius = 30f * density - inset
        if (width <= 0 || height <= 0) return

        canvas.drawRoundRect(
            inset + rim.strokeWidth,
            inset + rim.strokeWidth,
            width - inset - rim.strokeWidth,
            height * 0.42f,
            radius, radius,
            sheen,
        )

        // Stepping in by the rim stroke plus half the inner stroke keeps the wide stroke clear of
        // the rim: at density 2 this is 5 + 4.4 + 7 = 16.4 px, with corner radius 55 − 12 = 43 px.
        val innerInset = inset + rim.strokeWidth + inner.strokeWidth / 2f
        canvas.drawRoundRect(
            innerInset,
            innerInset,
            width - innerInset,
            height - innerInset,
            radius - 6f * density,
            radius - 6f * density,
            inner,
        )

        // At density 2 this gives 5 + 4.4 + 3 = 12.4 px, with radius 55 − 8 = 47 px.
        val hairInset = inset + rim.strokeWidth + 1.5f * density
        canvas.drawRoundRect(
            hairInset,
            hairInset,
            width - hairInset,
            height - hairInset,
            radius - 4f * density,
            radius - 4f * density,
            hair,
        )

        // Drawn last so the outer rim covers the edges of the layers beneath it.
        canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius, radius, rim)
    }
}
