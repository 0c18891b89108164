/*
 * Paints card scene backgrounds onto a Canvas: local scenes combine a time-of-day sky with a
 * landscape, and remote entries from RemoteContent are drawn as a plain two-colour gradient. `all`
 * builds one Bg per time/landscape pair with keys like "sunrise_dunes", and byKey resolves a key
 * to local scenes first, then remote ones. draw paints the sky, then the time's sky features, then
 * the landscape named after the first underscore, in far-to-near layers, because later shapes
 * cover earlier ones. Landscape colours go through tinted, which uses blend to pull them toward
 * the time's tint.
 */
package com.elmetia.app.card

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.elmetia.app.remote.RemoteContent
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Local scene backgrounds (time of day + landscape), drawn on a [Canvas].
 */
object Backgrounds {

    const val VEIL_ALPHA = 140
    const val BRAND_VEIL_ALPHA = 170

    /**
     * top, mid and bottom are the three sky stops used by grad3. tint and amt drive tinted and the
     * mosque silhouette, and an amt of 0 leaves landscape colours as they are.
     */
    class Time(val key: String, val label: String, val top: Int, val mid: Int, val bottom: Int, val tint: Int, val amt: Float)

    /**
     * Keys must match the keys in combos, because `all` and time() look them up with first(),
     * which throws on a missing key. They must also hold no underscore, since draw splits scene
     * keys at the first '_'.
     */
    val times = listOf(
        Time("sunrise", "شروق", c(0xFF4A3F7E), c(0xFFC98AA8), c(0xFFFFD9A0), c(0xFFFFA866), 0.3f),
        Time("day", "نهار", c(0xFF4FA4E0), c(0xFF9FD4F2), c(0xFFE8F6FD), c(0xFFFFFFFF), 0.0f),
        Time("sunset", "غروب", c(0xFF2E2260), c(0xFF9E4E7E), c(0xFFFA9A55), c(0xFFD9602E), 0.4f),
        Time("night", "ليل", c(0xFF03081A), c(0xFF101B45), c(0xFF1F3168), c(0xFF0A1030), 0.7f),
    )

    /**
     * Landscape ids here must equal the `when (level)` branches in draw, or the scene gets a sky
     * and no landscape.
     */
    private val lands = listOf("dunes" to "كثبان", "sea" to "بحر", "mosque" to "أفق مسجد", "oasis" to "واحة", "meadow" to "تلال خضراء", "mountains" to "جبال", "palms" to "نخيل", "garden" to "حديقة")
    /**
     * Four landscapes per time gives 16 local scenes.
     */
    private val combos = listOf(
        "sunrise" to listOf("dunes", "sea", "mosque", "palms"),
        "day" to listOf("oasis", "meadow", "mountains", "garden"),
        "sunset" to listOf("dunes", "sea", "mosque", "palms"),
        "night" to listOf("dunes", "mountains", "mosque", "palms"),
    )

    /** Every local scene: one per time-of-day / landscape combination. */
    val all: List<Bg> = combos.flatMap { (tk, ids) ->
        val t = times.first { it.key == tk }
        ids.map { lid ->
            val (_, ar) = lands.first { it.first == lid }
            // The group is the time key, which draw later passes to time(). The label joins the
            // time and landscape labels with a separator.
            Bg("${tk}_$lid", tk, "${t.label}، $ar", t.top, t.bottom, brightest(tk))
        }
    }

    /**
     * Throws NoSuchElementException for an unknown key. draw only calls it for local scenes, whose
     * group always comes from times.
     */
    fun time(key: String): Time = times.first { it.key == key }

    /** Brightest colour for a time of day. */
    private fun brightest(t: String): Int = when (t) {
        "sunrise" -> c(0xFFFFDDB8)
        "sunset" -> c(0xFFFFC48A)
        else -> c(0xFFFFFFFF)
    }

    /** Local scene OR a remote one (by key), else null. */
    fun byKey(key: String): Bg? = all.find { it.key == key } ?: remoteBgs().find { it.key == key }

    /** Remote backgrounds as picker/resolvable items. */
    fun remoteBgs(): List<Bg> =
        RemoteContent.backgrounds.map { Bg(it.key, "remote", it.label, it.top, it.bottom, it.brightest) }

    /** The overlay theme for a background: its own gradient with fixed text colours. */
    fun overlayTheme(bg: Bg): CardTheme =
        CardTheme(bg.key, bg.label, bg.top, bg.bottom, 0xFFFFFFFF.toInt(), 0xFFF2D58A.toInt(), 0)

    /**
     * group is a time key for local scenes and "remote" for remote ones, and draw branches on it.
     */
    class Bg(val key: String, val group: String, val label: String, val top: Int, val bottom: Int, val brightest: Int)

    // ---- Canvas scene ----

    private fun Canvas.grad(w: Int, h: Int, top: Int, bottom: Int, to: Float = 1f) {
        val paint = Paint()
        // The gradient runs from y=0 to h*to. With CLAMP, rows below that take the bottom colour,
        // so at h=1000 and to=0.78 rows 780–1000 are flat.
        paint.shader = LinearGradient(0f, 0f, 0f, h * to, top, bottom, Shader.TileMode.CLAMP)
        drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    }

    private fun Canvas.grad3(w: Int, h: Int, top: Int, mid: Int, bottom: Int, to: Float = 1f) {
        val paint = Paint()
        // The mid stop sits at 55% of the gradient length, so h=1000 and to=0.78 put it at y=429.
        paint.shader = LinearGradient(0f, 0f, 0f, h * to, intArrayOf(top, mid, bottom), floatArrayOf(0f, .55f, 1f), Shader.TileMode.CLAMP)
        drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    }

    private fun Canvas.glow(x: Float, y: Float, r: Float, c: Int) {
        // Clearing the alpha byte fades the same RGB to transparent at radius r, so the glow has
        // no hard edge.
        val q = Paint(Paint.ANTI_ALIAS_FLAG); q.shader = RadialGradient(x, y, r, c, c and 0x00FFFFFF, Shader.TileMode.CLAMP)
        drawCircle(x, y, r, q)
    }

    /**
     * The lambda builds the path with Path as receiver. hills, peaks, tree, mosque and draw all
     * fill solid shapes through here.
     */
    private fun Canvas.fill(c: Int, build: Path.() -> Unit) {
        val q = Paint(Paint.ANTI_ALIAS_FLAG); q.color = c; q.style = Paint.Style.FILL
        drawPath(Path().apply(build), q)
    }

    private fun Canvas.hills(w: Int, h: Int, base: Float, amp: Float, freq: Float, phase: Float, c: Int) {
        val pts = 48
        fill(c) {
            moveTo(0f, h.toFloat())
            // The curve is sampled at 49 points. freq counts sine cycles across the width and
            // phase shifts them in cycles, with amp as a fraction of h. For freq 1 and phase 0,
            // i=12 gives sin(π/2)=1, so y=h*(base+amp), the lowest point since y grows downward.
            for (i in 0..pts) lineTo(w * i / pts.toFloat(), h * base + h * amp * sin((freq * i / pts + phase) * (2 * PI)).toFloat())
            // Closing along the bottom edge fills the band down to the canvas bottom, so each
            // later band covers the lower part of the one before.
            lineTo(w.toFloat(), h.toFloat()); close()
        }
    }

    private fun Canvas.circle(x: Float, y: Float, r: Float, c: Int, a: Int = 255) {
        // Setting alpha after color replaces the colour's own alpha, so the default 255 always
        // draws opaque.
        val q = Paint(Paint.ANTI_ALIAS_FLAG); q.color = c; q.alpha = a; drawCircle(x, y, r, q)
    }

    private fun Canvas.stars(w: Int, h: Int, n: Int, seed: Long, maxY: Float) {
        // A fixed seed gives the same star field on every draw.
        val r = Random(seed)
        // y stays within the top maxY fraction of the height. Radius is 0.15–0.45% of the width
        // and alpha is 120–249.
        repeat(n) { circle(r.nextFloat() * w, r.nextFloat() * h * maxY, w * (0.0015f + r.nextFloat() * 0.003f), 0xFFFFFFFF.toInt(), 120 + r.nextInt(130)) }
    }

    /** Snow-capped triangular peaks for the mountains landscape. */
    private fun Canvas.peaks(w: Int, h: Int, base: Float, color: Int, xs: FloatArray, hs: FloatArray, snow: Int = 0) {
        // hs is indexed by xs.indices, so it needs at least as many entries as xs.
        for (i in xs.indices) {
            // The peak's half-width is 0.85 of its height, so hs 0.3 at h=1000 gives a 300 px peak
            // spanning 510 px.
            val cx = xs[i] * w; val yTop = h * (base - hs[i]); val hw = h * hs[i] * 0.85f
            fill(color) { moveTo(cx - hw, h * base); lineTo(cx, yTop); lineTo(cx + hw, h * base); close() }
            if (snow != 0) fill(snow) {
                // The snow cap is a notched quad: its outer corners sit 28% of the peak height
                // below the tip and its inner notch 20% below.
                moveTo(cx - hw * 0.28f, yTop + h * hs[i] * 0.28f); lineTo(cx, yTop); lineTo(cx + hw * 0.28f, yTop + h * hs[i] * 0.28f); lineTo(cx, yTop + h * hs[i] * 0.2f); close()
            }
        }
        // Starting the rect 1 px above base overlaps the peak bottoms and fills the ground to the
        // bottom edge.
        drawRect(0f, h * base - 1f, w.toFloat(), h.toFloat(), Paint().apply { this.color = color })
    }

    /** A simple palm: curved trunk + a crown of arcing fronds (quadratic leaflet ribbons). */
    private fun Canvas.palm(x: Float, base: Float, hgt: Float, color: Int) {
        // trunk: a slightly curving tapered shape from base to crown
        val trunk = Path().apply {
            // The trunk is 0.05*hgt wide at the base and 0.025*hgt at the crown. Both sides bow
            // rightward through their control points.
            moveTo(x - hgt * 0.02f, base)
            quadTo(x + hgt * 0.06f, base - hgt * 0.5f, x, base - hgt)
            lineTo(x + hgt * 0.025f, base - hgt)
            quadTo(x + hgt * 0.1f, base - hgt * 0.5f, x + hgt * 0.03f, base)
            close()
        }
        drawPath(trunk, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        // fronds radiating from the crown
        val crownY = base - hgt
        // For -90° the tip lands at crownY-0.2*hgt. For -160° it lands about 0.395*hgt left and
        // almost level with the crown.
        for (deg in intArrayOf(-160, -125, -90, -55, -20)) {
            val rad = Math.toRadians(deg.toDouble())
            val tx = x + (cos(rad) * hgt * 0.42).toFloat()
            val ty = crownY + (sin(rad) * hgt * 0.3).toFloat() + hgt * 0.1f
            val frond = Path().apply {
                moveTo(x, crownY)
                quadTo((x + tx) / 2f, crownY - hgt * 0.16f, tx, ty)
                // The return curve uses a lower control point than the outgoing one, so each frond
                // encloses a thin leaf shape.
                quadTo((x + tx) / 2f, crownY - hgt * 0.05f, x, crownY)
            }
            drawPath(frond, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        }
    }

    /** Three-tier pine: triangular layers stacked on a small trunk. */
    private fun Canvas.tree(x: Float, base: Float, hgt: Float, color: Int) {
        for (i in 0 until 3) {
            // Tier bases sit 0.25, 0.53 and 0.81 of hgt above base, with half-widths of 0.30, 0.23
            // and 0.16. Each tier is 0.42*hgt tall, so tiers overlap and the apex reaches
            // 1.23*hgt.
            val w = hgt * (0.3f - i * 0.07f); val top = base - hgt * (0.25f + i * 0.28f)
            fill(color) { moveTo(x - w, top); lineTo(x, top - hgt * 0.42f); lineTo(x + w, top); close() }
        }
        val tw = hgt * 0.025f
        // The trunk runs from base up to the lowest tier's base.
        drawRect(x - tw, base - hgt * 0.25f, x + tw, base, Paint().apply { this.color = color })
    }

    /** Mosque skyline on a 100-unit-wide grid: dome, finial, minarets and ground. */
    private fun Canvas.mosque(w: Int, h: Int, base: Float, color: Int) {
        val yb = h * base; val s = w / 100f
        // Vertical sizes also scale by width, so the silhouette keeps its proportions whatever the
        // canvas height.
        fun px(v: Float) = v * s
        // dome
        fill(color) {
            // The symmetric cubic starts and ends 10 units up with controls 34 up, so the dome's
            // top is at (10+3·34+3·34+10)/8 = 28 units.
            moveTo(px(34f), yb); lineTo(px(34f), yb - px(10f)); cubicTo(px(34f), yb - px(34f), px(66f), yb - px(34f), px(66f), yb - px(10f)); lineTo(px(66f), yb); close()
        }
        drawRect(px(28f), yb - px(10f), px(72f), yb, Paint().apply { this.color = color })
        // finial
        drawRect(px(49.4f), yb - px(40f), px(50.6f), yb - px(33f), Paint().apply { this.color = color })
        circle(px(50f), yb - px(41f), px(1.6f), color)
        // side minarets (side view: shaft + needle)
        for (x in listOf(14f, 86f)) {
            // Minaret shafts are 4.4 units wide and 38 tall, each topped by a cone reaching 46.
            drawRect(px(x - 2.2f), yb - px(38f), px(x + 2.2f), yb, Paint().apply { this.color = color })
            fill(color) { moveTo(px(x - 3.4f), yb - px(38f)); lineTo(px(x), yb - px(46f)); lineTo(px(x + 3.4f), yb - px(38f)); close() }
        }
        // smaller domed wings
        for (x in listOf(22f, 78f)) fill(color) { moveTo(px(x - 7f), yb); lineTo(px(x - 7f), yb - px(7f)); quadTo(px(x), yb - px(17f), px(x + 7f), yb - px(7f)); lineTo(px(x + 7f), yb); close() }
        // Ground fill covers everything below base.
        drawRect(0f, yb, w.toFloat(), h.toFloat(), Paint().apply { this.color = color })
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        val r = (Color.red(a) * (1 - t) + Color.red(b) * t).toInt()
        val g = (Color.green(a) * (1 - t) + Color.green(b) * t).toInt()
        val bb = (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt()
        // Per-channel linear mix where alpha is dropped, so the result is always opaque. Red 200
        // to 0 at t=0.4 gives 120.
        return Color.rgb(r, g, bb)
    }

    fun draw(cv: Canvas, w: Int, h: Int, key: String) {
        // An unknown key returns before any drawing, leaving the canvas unchanged.
        val bg = byKey(key) ?: return

        // Remote backgrounds: just their own gradient.
        if (bg.group == "remote") {
            cv.grad(w, h, bg.top, bg.bottom, 0.78f)
            return
        }

        // The level is the text after the first underscore, so "night_mountains" yields
        // "mountains".
        val t = time(bg.group); val level = key.substringAfter('_')
        cv.grad3(w, h, t.top, t.mid, t.bottom, 0.78f)

        // The night moon is a crescent made by a sky-coloured disc offset up and right over the
        // lit one.
        when (bg.group) {
            "sunrise" -> { cv.stars(w, h, 30, 5L, .25f); cv.glow(w * .5f, h * .66f, w * .34f, 0x77FFDFA8); cv.circle(w * .5f, h * .66f, w * .13f, 0xFFFFF0D6.toInt()) }
            "sunset" -> { cv.glow(w * .5f, h * .68f, w * .38f, 0x66FFC98A); cv.circle(w * .5f, h * .68f, w * .16f, 0xFFFFE08A.toInt()) }
            "night" -> { cv.stars(w, h, 150, 7L, .7f); cv.glow(w * .8f, h * .14f, w * .22f, 0x55FFF3C4); cv.circle(w * .8f, h * .14f, w * .06f, 0xFFFFF3C4.toInt()); cv.circle(w * .8f + w * .025f, h * .14f - w * .01f, w * .052f, 0xFF0A1330.toInt()) }
            else -> { // day — sun + cloud puffs
                cv.glow(w * .75f, h * .17f, w * .2f, 0x44FFF6C8); cv.circle(w * .75f, h * .17f, w * .08f, 0xFFFFF1B0.toInt())
                // Each cloud has four puffs 0.05w apart, and odd puffs sit 1% of the height lower.
                listOf(Pair(.15f, .12f), Pair(.45f, .24f)).forEach { (cx, cy) ->
                    for (i in 0 until 4) { cv.circle(w * (cx + i * .05f), h * cy + i % 2 * h * .01f, w * .075f, 0xFFFFFFFF.toInt(), 70) }
                    // Smaller opaque cores go over the wider faint pass drawn just before.
                    for (i in 0 until 4) { cv.circle(w * (cx + i * .05f), h * cy + i % 2 * h * .01f, w * .05f, 0xFFFFFFFF.toInt(), 200) }
                }
            }
        }

        // A level with no branch draws no landscape.
        when (level) {
            "dunes" -> {
                cv.hills(w, h, .66f, .05f, .8f, .0f, tinted(t, 0xFFD99A4E))
                cv.hills(w, h, .78f, .05f, 1.0f, .4f, tinted(t, 0xFFB9722F))
                cv.hills(w, h, .9f, .04f, 1.2f, .7f, tinted(t, 0xFF8F5521))
            }
            "sea" -> {
                // a warm glow on the water for sunrise/sunset, then the water
                if (bg.group == "sunrise" || bg.group == "sunset") cv.fill(0x33FFE9C0) { addOval(RectF(w * .42f, h * .62f, w * .58f, h * .99f), Path.Direction.CW) }
                // Flat water from 60% height down, then three wave bands with higher freq and
                // small amp that darken toward the front.
                cv.fill(tinted(t, 0xFF1C5E8E)) { addRect(0f, h * .6f, w.toFloat(), h.toFloat(), Path.Direction.CW) }
                cv.hills(w, h, .68f, .012f, 4.0f, .0f, tinted(t, 0xFF18527F))
                cv.hills(w, h, .78f, .015f, 3.0f, .3f, tinted(t, 0xFF123F68))
                cv.hills(w, h, .9f, .018f, 2.5f, .6f, tinted(t, 0xFF0B2E52))
            }
            "mosque" -> {
                // dark silhouette, lightly tinted by the time of day
                val sil = blend(0xFF0B1030.toInt(), t.tint, t.amt * .4f)
                // Only 40% of amt applies to the silhouette, so night's 0.7 becomes 0.28.
                cv.mosque(w, h, .84f, sil)
            }
            "oasis" -> {
                cv.hills(w, h, .68f, .035f, 1.0f, .1f, tinted(t, 0xFFD9A55B))
                cv.fill(tinted(t, 0xFF3F9FBF)) { addOval(RectF(w * .12f, h * .74f, w * .88f, h * .88f), Path.Direction.CW) }
                // The highlight is drawn untinted at partial alpha over the pond.
                cv.fill(0x40FFFFFF) { addOval(RectF(w * .3f, h * .77f, w * .62f, h * .81f), Path.Direction.CW) }
                cv.hills(w, h, .93f, .02f, 1.2f, .3f, tinted(t, 0xFF2F7A4F))
                cv.palm(w * .2f, h * .8f, h * .3f, tinted(t, 0xFF1F5B3B))
                cv.palm(w * .8f, h * .8f, h * .24f, tinted(t, 0xFF2B6E49))
            }
            "meadow" -> {
                cv.hills(w, h, .64f, .04f, 1.0f, .0f, tinted(t, 0xFF7DC27A))
                cv.hills(w, h, .77f, .04f, 1.3f, .35f, tinted(t, 0xFF4C9A4F))
                cv.hills(w, h, .9f, .03f, 1.7f, .7f, tinted(t, 0xFF2F7A3B))
            }
            "mountains" -> {
                cv.peaks(w, h, .78f, tinted(t, 0xFF7A94B8), floatArrayOf(.2f, .62f, .95f), floatArrayOf(.26f, .32f, .22f), tinted(t, 0xFFF2F6FB))
                cv.peaks(w, h, .88f, tinted(t, 0xFF3F5E8C), floatArrayOf(.05f, .42f, .8f), floatArrayOf(.2f, .26f, .18f), tinted(t, 0xFFDCE6F2))
            }
            "palms" -> {
                cv.hills(w, h, .7f, .04f, 1.0f, .2f, tinted(t, 0xFF8A5A2E))
                cv.hills(w, h, .84f, .03f, 1.3f, .55f, tinted(t, 0xFF5E3A1C))
                cv.palm(w * .22f, h * .88f, h * .32f, tinted(t, 0xFF14301F))
                // The middle palm is tallest, darkest and rooted lowest, so it reads as nearest.
                cv.palm(w * .55f, h * .9f, h * .42f, tinted(t, 0xFF0E2417))
                cv.palm(w * .84f, h * .88f, h * .28f, tinted(t, 0xFF14301F))
            }
            "garden" -> {
                cv.hills(w, h, .62f, .04f, 1.0f, .0f, tinted(t, 0xFF9CD08E))
                cv.hills(w, h, .76f, .045f, 1.2f, .3f, tinted(t, 0xFF5FA85C))
                cv.hills(w, h, .92f, .03f, 1.6f, .65f, tinted(t, 0xFF3C7A3E))
                cv.tree(w * .18f, h * .82f, h * .30f, tinted(t, 0xFF2C5E2E))
                cv.tree(w * .80f, h * .86f, h * .36f, tinted(t, 0xFF265327))
                // Seed 11 fixes the flower scatter. Even indices take one colour and odd the
                // other, spread between 78% and 98% of the height.
                val r = Random(11L); repeat(26) { cv.circle(r.nextFloat() * w, h * (.78f + r.nextFloat() * .2f), w * .006f, if (it % 2 == 0) 0xFFFFE08A.toInt() else 0xFFF2A0B8.toInt(), 220) }
            }
        }
    }

    /**
     * Moves the colour amt of the way toward the time's tint, so day's amt of 0 returns it
     * unchanged.
     */
    private fun tinted(t: Time, color: Long) = blend(color.toInt(), t.tint, t.amt)

    /**
     * Hex literals with the top bit set are Long in Kotlin, and toInt keeps the low 32 ARGB bits.
     */
    private fun c(h: Long): Int = h.toInt()
}
