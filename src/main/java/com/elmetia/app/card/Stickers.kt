/*
 * Turns a compact text list of sticker placements into items and paints each one at a position
 * given as a fraction of the card width and height. draw passes the string through parse, which
 * skips malformed entries, clamps coordinates and keeps at most MAX items. encode writes items
 * back in the same shape. Each item is either drawn as text taken from its kind or handed to
 * drawVector, which draws around the origin of a translated canvas.
 */
package com.elmetia.app.card

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Small decorations (moon, star, lantern, mosque, drop): vector paths
 * drawn with the accent color, or emoji. Encoded as compact text
 * (kind|x|y;...) with positions as fractions of the card size, capped
 * at [MAX] items.
 */
object Stickers {
    /**
     * Applied both in parse and in encode, so any items beyond the first five are dropped from the
     * end.
     */
    const val MAX = 5

    val keys = listOf("moon", "star", "lantern", "mosque", "drop")
    val labels = mapOf(
        "moon" to "", "star" to "", "lantern" to "",
        "mosque" to "", "drop" to "قطرة نور"
    )
    val emoji = listOf("", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "")

    class Item(val kind: String, val x: Float, val y: Float)

    /**
     * A bad entry (not exactly three fields, an unparsable number or an empty kind) is skipped
     * instead of failing the whole string. The cap is taken after filtering, so skipped entries do
     * not count toward MAX. Coordinates are clamped to 0.08..0.92, so an x of 1.5 becomes 0.92 and
     * a sticker center never sits on the card edge.
     */
    fun parse(s: String): List<Item> {
        val out = ArrayList<Item>()
        for (part in s.split(*charArrayOf())) {
            val f = part.split(*charArrayOf())
            if (f.size != 3) continue
            val x = f[1].toFloatOrNull() ?: continue
            val y = f[2].toFloatOrNull() ?: continue
            if (f[0].isEmpty()) continue
            out += Item(f[0], x.coerceIn(0.08f, 0.92f), y.coerceIn(0.08f, 0.92f))
        }
        return out.take(MAX)
    }

    /**
     * Formats with Locale.US so the written numbers do not depend on the device locale, which
     * keeps them readable by toFloatOrNull in parse.
     */
    fun encode(items: List<Item>): String =
        items.take(MAX).joinToString(";") {
                it.kind + "|" + String.format(Locale.US, "", it.x) + "|" +
                    String.format(Locale.US, "", it.y) }

    /**
     * Sticker size is 14% of the width, so a 1000 px card gives 140 px stickers. Text stickers use
     * 90% of that as text size, skip the first two characters of kind, and move the baseline down
     * by 0.32 × base to bring the glyph near cy.
     */
    fun draw(canvas: Canvas, w: Int, h: Int, data: String, accent: Int, text: Int) {
        if (data.isEmpty()) return
        val base = w * 0.14f
        for (item in parse(data)) {
            val cx = item.x * w
            val cy = item.y * h
            if (item.kind.startsWith("")) {
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = base * 0.9f; textAlign = Paint.Align.CENTER
                }
                canvas.drawText(item.kind.substring(2), cx, cy + base * 0.32f, p)
            } else drawVector(canvas, item.kind, cx, cy, base, accent, text)
        }
    }

    private fun drawVector(c: Canvas, kind: String, cx: Float, cy: Float,
                           size: Float, accent: Int, text: Int) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = accent }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = accent; strokeWidth = size * 0.04f
        }
        // Shapes below are built around (0,0) because the canvas is translated to the item center.
        // The save/restore pair undoes that translation before the next item.
        val r = size / 2f
        c.save(); c.translate(cx, cy)
        when (kind) {
            "moon" -> {
                val a = Path().apply { addCircle(0f, 0f, r * 0.9f, Path.Direction.CW) }
                // The crescent is the larger circle minus a smaller one shifted right and up.
                // DIFFERENCE keeps only the part of a not covered by b.
                val b = Path().apply { addCircle(r * 0.42f, -r * 0.12f, r * 0.78f, Path.Direction.CW) }
                a.op(b, Path.Op.DIFFERENCE)
                c.drawPath(a, fill)
            }
            "star" -> {
                val p = Path()
                // Sixteen vertices at 22.5° steps, starting at -90° (straight up) and alternating
                // full and half radius, form an eight-pointed star with one tip at the top.
                for (i in 0 until 16) {
                    val ang = Math.toRadians(i * 22.5 - 90.0)
                    val rr = if (i % 2 == 0) r else r * 0.5f
                    val x = (cos(ang) * rr).toFloat()
                    val y = (sin(ang) * rr).toFloat()
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                p.close(); c.drawPath(p, fill)
            }
            "lantern" -> {
                c.drawLine(0f, -r, 0f, -r * 0.7f, stroke)
                val body = Path().apply {
                    moveTo(-r * 0.3f, -r * 0.7f); lineTo(r * 0.3f, -r * 0.7f)
                    lineTo(r * 0.55f, -r * 0.1f); lineTo(r * 0.3f, r * 0.6f)
                    lineTo(-r * 0.3f, r * 0.6f); lineTo(-r * 0.55f, -r * 0.1f); close()
                }
                c.drawPath(body, stroke)
                c.drawRect(-r * 0.3f, r * 0.6f, r * 0.3f, r * 0.8f, fill)
                c.drawCircle(0f, -r * 0.05f, r * 0.2f, fill)
            }
            "mosque" -> {
                val body = Path().apply {
                    moveTo(-r * 0.6f, r * 0.2f)
                    quadTo(-r * 0.6f, -r * 0.7f, 0f, -r * 0.7f)
                    quadTo(r * 0.6f, -r * 0.7f, r * 0.6f, r * 0.2f); close()
                }
                c.drawPath(body, fill)
                c.drawRect(-r * 0.8f, r * 0.2f, r * 0.8f, r * 0.8f, fill)
                c.drawRect(-r * 0.95f, -r * 0.5f, -r * 0.75f, r * 0.8f, fill)
                c.drawRect(r * 0.75f, -r * 0.5f, r * 0.95f, r * 0.8f, fill)
                c.drawLine(0f, -r * 0.7f, 0f, -r * 0.95f, stroke)
            }
            else -> { // drop — also the fallback shape for unknown kinds
                val d = Path().apply {
                    moveTo(0f, -r)
                    cubicTo(r * 0.9f, -r * 0.1f, r * 0.7f, r * 0.8f, 0f, r * 0.8f)
                    cubicTo(-r * 0.7f, r * 0.8f, -r * 0.9f, -r * 0.1f, 0f, -r)
                    close()
                }
                c.drawPath(d, fill)
                // This reuses the local fill paint as semi-transparent white (alpha 140 of 255)
                // for a highlight circle. The paint is created per call, so the change does not
                // carry over to other stickers.
                fill.color = Color.WHITE
                fill.alpha = 140
                c.drawCircle(-r * 0.18f, r * 0.2f, r * 0.14f, fill)
            }
        }
        c.restore()
    }
}
