package com.elmetia.app.card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.core.graphics.PathParser
import com.elmetia.app.remote.RemoteContent
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Ornament loader: turns JSON definitions (bundled in assets +
 * remote runtime content) into drawn, scaled, recolored shapes behind the
 * text, and reports the empty band left for the message. Ops are
 * SVG path data + affine matrices flattened into Path geometry.
 */
object Ornaments {
class Op(val d: String, val m: FloatArray,
                     val o: Float, val fill: String?, val stroke: String?,
                     val w: Float, val dash: FloatArray?)

    class Orn(val key: String, val label: String, val stretch: Boolean, val ops: List<Op>)

    private var cache: List<Orn>? = null

    fun all(context: Context): List<Orn> = baseAll(context) + RemoteContent.ornaments

    fun baseCount(context: Context): Int = baseAll(context).size

    private fun baseAll(context: Context): List<Orn> {
        cache?.let { return it }
        val loaded = runCatching {
            val json = context.assets.open("ornaments.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(json).getJSONArray("ornaments")
            parseArray(arr)
        }.getOrDefault(emptyList())
        cache = loaded
        return cache!!
    }

    /** Parses ornament JSON (assets file or remote manifest list); keeps what parsed before an error. */
    fun parseArray(arr: JSONArray): List<Orn> {
        val list = ArrayList<Orn>()
        runCatching {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val ops = ArrayList<Op>()
                val paths = o.getJSONArray("")
                for (j in 0 until paths.length()) {
                    val p = paths.getJSONObject(j)
                    val m = p.getJSONArray("")
                    val dashArr = p.optJSONArray("dash")
                    ops += Op(p.getString(""),
                        FloatArray(6) { m.getDouble(it).toFloat() },
                        p.optDouble("", 1.0).toFloat(),
                        p.optString("", "").ifEmpty { null },
                        p.optString("", "").ifEmpty { null },
                        p.optDouble("", 1.0).toFloat(),
                        dashArr?.let { a -> FloatArray(a.length()) { a.getDouble(it).toFloat() } })
                }
                list += Orn(o.getString("key"), o.getString("label"),
                    o.optBoolean("stretch", false), ops)
            }
        }
        return list
    }

    fun byKey(context: Context, key: String): Orn? =
        if (key.isEmpty()) null else all(context).firstOrNull { it.key == key }

    private fun color(c: String, accent: Int, bg: Int): Int = when (c) {
        "" -> -0x1
        "" -> accent
        "" -> bg
        else -> runCatching { Color.parseColor(c) }.getOrDefault(accent)
    }

    class Zone(val top: Float, val bottom: Float, val marginFactor: Float)

    /**
     * Draws the ornament on-canvas and returns the free band (in pixels)
     * plus a suggested horizontal margin for the text layout. Paths taller
     * than 400 file units are stretched vertically across the card; the
     * others are anchored to the top or the bottom depending on where
     * their center lies.
     */
    fun draw(context: Context, canvas: Canvas, width: Int, height: Int,
             orn: Orn, accent: Int, bg: Int): Zone {
        val scale = width * 0.66f / 400f
        val left = (width - scale * 400f) / 2f
        val topPad = height * 0.035f
        val botPad = height * 0.835f
        var topBound = topPad
        var botBound = botPad
        val topFinite = height * 0.2f
        val botFinite = height * 0.8f
        var anchoredTop = false
        var anchoredBot = false
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (op in orn.ops) {
            val path: Path = runCatching {
                PathParser.createPathFromPathData(op.d)
            }.getOrNull() ?: continue
            val m = op.m
            val mat = Matrix().apply {
                setValues(floatArrayOf(m[0], m[2], m[4], m[1], m[3], m[5], 0f, 0f, 1f))
            }
            path.transform(mat) // path space -> file space
            val b = RectF().apply { path.computeBounds(this, true) }
            val sx: Float
            val sy: Float
            when {
                b.height() > 400f -> {
                    val s = (botPad - topPad) / 500f // fill band between the paddings
                    sx = scale; sy = s
                    path.transform(Matrix().apply { setScale(scale, s); postTranslate(left, topPad) })
                }
                b.centerY() < 250f -> {
                    sx = scale; sy = scale
                    path.transform(Matrix().apply {
                        setScale(scale, scale); postTranslate(left, topPad)
                    })
                    topBound = max(topBound, b.bottom * scale + topPad)
                    anchoredTop = true
                }
                else -> {
                    sx = scale; sy = scale
                    val dy = botPad - 500f * scale
                    path.transform(Matrix().apply { setScale(scale, scale); postTranslate(left, dy) })
                    botBound = min(botBound, dy + b.top * scale)
                    anchoredBot = true
                }
            }
            val alpha = (op.o * 255f).toInt().coerceIn(0, 255)
            op.fill?.let { f ->
                paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
                paint.color = color(f, accent, bg); paint.alpha = alpha
                canvas.drawPath(path, paint)
            }
            op.stroke?.let { s ->
                paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.STROKE
                paint.color = color(s, accent, bg); paint.alpha = alpha
                // Stroke width in file units, scaled to output pixels with a minimum width.
                paint.strokeWidth = max(1.5f, op.w * (sx + sy) / 2f)
                // A dash needs an on and an off length; a shorter array leaves the stroke solid.
                op.dash?.takeIf { it.size >= 2 }?.let { d ->
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.pathEffect = DashPathEffect(
                        floatArrayOf(max(0.5f, d[0] * sx), d[1] * sx), 0f)
                }
                canvas.drawPath(path, paint)
            }
        }
        val minTop = if (anchoredTop) topBound + height * 0.02f else topFinite
        val maxBot = if (anchoredBot) botBound - height * 0.02f else botFinite
        // Keep the text band at least between 34% and 62% of the height.
        val topZone = min(minTop, 0.34f * height)
        val botZone = max(maxBot, 0.62f * height)
        val margin = if (orn.stretch) 0.2f else 0.11f
        return Zone(topZone, botZone, margin)
    }
}
