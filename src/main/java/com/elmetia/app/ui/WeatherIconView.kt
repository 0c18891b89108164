/*
 * Draws the Home weather card's icon from the server's Arabic sky description: a sun, a moon at
 * night, a cloud, or a cloud with rain drops, as plain shapes.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class WeatherIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** The sky description ("صافٍ", "صافٍ ليلًا", "غائم", "مطر"…); the icon follows it. */
    var kind: String = ""
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val r = minOf(w, h) / 2f
        val rain = listOf("مطر", "أمطار", "رعد", "عاصف").any { kind.contains(it) }
        val cloud = rain || listOf("غيم", "غائم", "سحاب", "ضباب", "غبار").any { kind.contains(it) }
        if (kind.contains("ليل")) {
            paint.color = 0xFFE8E4C9.toInt()
            canvas.drawCircle(w / 2f, h / 2f, r * 0.6f, paint)
            paint.color = 0xFF2A3C42.toInt()
            canvas.drawCircle(w / 2f + r * 0.3f, h / 2f - r * 0.2f, r * 0.5f, paint)
        } else if (!cloud) {
            paint.color = 0xFFF2B705.toInt()
            canvas.drawCircle(w / 2f, h / 2f, r * 0.6f, paint)
        }
        if (cloud) {
            paint.color = 0xFF9AA7AD.toInt()
            canvas.drawCircle(w / 2f - r * 0.3f, h / 2f, r * 0.35f, paint)
            canvas.drawCircle(w / 2f + r * 0.15f, h / 2f - r * 0.15f, r * 0.45f, paint)
            canvas.drawRect(w / 2f - r * 0.3f, h / 2f, w / 2f + r * 0.6f, h / 2f + r * 0.35f, paint)
            canvas.drawCircle(w / 2f + r * 0.6f, h / 2f + r * 0.1f, r * 0.25f, paint)
        }
        if (rain) {
            paint.color = 0xFF3A7BD5.toInt()
            for (i in 0..2) {
                val x = w / 2f - r * 0.3f + i * r * 0.35f
                canvas.drawRect(x, h / 2f + r * 0.5f, x + r * 0.1f, h / 2f + r * 0.8f, paint)
            }
        }
    }
}
