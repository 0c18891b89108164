/*
 * Paints a sky backdrop whose gradient, sun, moon and stars follow the local day, and installs it
 * as a layer of a view's background. Each draw asks sunTimes for today's sunrise and maghrib,
 * which are cached per day, and turns the current time into a position within that span; the
 * position picks the gradient colors and places the bodies on a shared arc. While the drawable is
 * visible, a main-looper Runnable invalidates it once a minute, so the tick only runs between
 * setVisible(true) and setVisible(false). The companion entry points check a remote flag and a
 * preference, then wrap the drawable and any prior background in a LayerDrawable.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.PrayerCalc
import com.elmetia.app.prayer.resolvePrayerTarget
import com.elmetia.app.remote.RemoteFlags
import java.util.Calendar

/**
 * Live "day sky" backdrop. No bundled artwork and no per-frame animation:
 * the sky color is interpolated through a gradient that follows the actual
 * day using sunrise/maghrib from PrayerCalc, and a sun (by day) or moon
 * (by night) sits on an arc and is repositioned on a 60s tick — one
 * redraw a minute.
 *
 * It is a Drawable so it can be layered with a root's existing background
 * through a `LayerDrawable`; every failure is swallowed and leaves the old
 * background in place. Dark UI mode gets a translucent veil over the sky.
 */
class DaySkyDrawable(private val ctx: Context) : Drawable() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so one post keeps a redraw every 60 seconds until
     * setVisible(false) removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            invalidateSelf()
            handler.postDelayed(this, 60_000)
        }
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        val changed = super.setVisible(visible, restart)
        if (changed || visible) {
            // Removing first means repeated visible calls never stack two tick chains.
            handler.removeCallbacks(tick)
            if (visible) {
                // Repaint immediately on becoming visible — without
                // this the first paint can wait up to a minute for the
                // first tick.
                invalidateSelf()
                handler.postDelayed(tick, 60_000)
            }
        }
        return changed
    }

    /**
     * Holds the cached result for the day recorded in dayStamp; -1 matches no real stamp, so the
     * first draw always computes.
     */
    private var dayTimes: Pair<Long, Long>? = null
    private var dayStamp = -1

    /** (sunrise, maghrib) for today's local date — cached per calendar
     *  day once computed. Null on any failure → the fixed 06:00–18:00
     *  fallback keeps the sky moving. */
    private fun sunTimes(): Pair<Long, Long>? {
        val now = Calendar.getInstance()
        // Day of year is at most 366, so year*1000 plus that day is unique per date; the next date
        // gives a new stamp and forces a recompute.
        val stamp = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)
        // A null cache falls through, so a failed computation is retried on every draw until it
        // succeeds.
        if (stamp == dayStamp) dayTimes?.let { return it }
        dayStamp = stamp
        dayTimes = runCatching {
            val store = SettingsStore(ctx)
            val ctxT = resolvePrayerTarget(ctx, store)
            val day = PrayerCalc.compute(
                ctxT.lat, ctxT.lng, ctxT.tz, ctxT.method, false,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH),
            )
            day.sunrise.time to day.maghrib.time
        }.getOrNull()
        return dayTimes
    }

    /**
     * Interpolates each ARGB channel separately; t is clamped, so out-of-range positions yield an
     * end color, e.g. channels 10 and 30 at t 0.5 give 20.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f).toInt(),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt(),
        )
    }

    // Reused across draws.
    private val pSky = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pGlow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pBody = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pCut = Paint(Paint.ANTI_ALIAS_FLAG) // moon-phase crescent carve
    private val pStar = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Each rnd value lies in [0,1) in steps of 1/10000; stars keep to the upper 72% of the height,
     * with radii of 1.2 to 3.4 px and a phase that scales brightness.
     */
    private val stars = ArrayList<Star>().apply {
        // Deterministic LCG so stars are stable across redraws (no
        // per-frame sparkle) without storing a seed.
        var s = 137L
        fun rnd(): Float { s = (s * 1103515245L + 12345L) and 0x7fffffff; return (s % 10000L) / 10000f }
        repeat(42) { add(Star(rnd(), rnd() * 0.72f, 1.2f + rnd() * 2.2f, rnd())) }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        if (w <= 0f || h <= 0f) return

        val now = System.currentTimeMillis()
        val times = sunTimes()
        // Used only for the span lengths when times is null; the gradient, night test and moon
        // position then use clockMin.
        val sunrise = times?.first ?: 21_600_000L
        val maghrib = times?.second ?: 64_800_000L
        val clockMin = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Night starts at maghrib and ends 45 minutes before sunrise.
        val night = if (times != null) now < sunrise - 45 * 60_000 || now > maghrib
                    else clockMin < 315 || clockMin > 1080

        // pos: 0 = sunrise, 1 = sunset, <0 pre-dawn, >1 night.
        val day = (maghrib - sunrise).coerceAtLeast(1)
        // Fallback example: at 09:00 clockMin is 540, so pos = (540-360)/720 = 0.25, a quarter of
        // the way from sunrise to sunset.
        val pos = if (times != null) (now - sunrise).toFloat() / day
                  else ((clockMin - 360f) / 720f)

        val NIGHT = 0xFF0E1E38.toInt()
        val NIGHT2 = 0xFF1B2E4A.toInt()
        val DAWN = 0xFFF3EEDF.toInt()
        val NOON = 0xFFBBDCE8.toInt()
        val MOON = 0xFFF6DCA0.toInt()

        // For a 12-hour span, day/60000 is 720 minutes, so dawnSpan = 60/720 ≈ 0.083.
        val dawnSpan = 60f / (day / 60_000f) // one hour as a fraction of the sunrise–maghrib span
        val top: Int; val bottom: Int
        when {
            // Branches run in order: night, pre-dawn blend, sunrise blend, plain day, dusk blend,
            // post-sunset blend, night. A pre-dawn pos below -dawnSpan that is not night gets a
            // negative t, which mix clamps to the night colors.
            pos < -dawnSpan && night -> { top = NIGHT; bottom = NIGHT2 }
            pos < 0f -> { val t = pos / dawnSpan + 1f; top = mix(NIGHT, 0xFF33507A.toInt(), t); bottom = mix(NIGHT2, 0xFFD9A187.toInt(), t) }
            pos < dawnSpan -> { val t = pos / dawnSpan; top = mix(0xFF33507A.toInt(), NOON, t); bottom = mix(0xFFD9A187.toInt(), DAWN, t) }
            pos <= 1f - dawnSpan -> { top = NOON; bottom = DAWN }
            pos <= 1f -> { val t = (pos - (1f - dawnSpan)) / dawnSpan; top = mix(NOON, 0xFF4A4E78.toInt(), t); bottom = mix(DAWN, 0xFFE0A97E.toInt(), t) }
            pos <= 1f + dawnSpan -> { val t = (pos - 1f) / dawnSpan; top = mix(0xFF4A4E78.toInt(), NIGHT, t); bottom = mix(0xFFE0A97E.toInt(), NIGHT2, t) }
            else -> { top = NIGHT; bottom = NIGHT2 }
        }
        // A new shader is made each draw because the colors and height change.
        pSky.shader = LinearGradient(0f, 0f, 0f, h, top, bottom, Shader.TileMode.CLAMP)
        canvas.drawRect(b, pSky)

        // Body on an arc from the right edge (frac 0) to the left edge
        // (frac 1), highest at the middle.
        fun arcPoint(frac: Float, lift: Float, amp: Float): Pair<Float, Float> {
            val x = w * (1f - frac)
            // frac 0 gives (w, h*lift); frac 0.5 gives the peak (w/2, h*(lift-amp)), which is
            // h*0.24 for the sun.
            val y = h * lift - Math.sin(frac * Math.PI).toFloat() * h * amp
            return x to y
        }

        // The small margin lets the body sit at the arc's end just before sunrise and just after
        // sunset, since frac is clamped to 0..1.
        if (pos in -0.06f..1.06f) {
            val (x, y) = arcPoint(pos.coerceIn(0f, 1f), 0.82f, 0.58f)
            val r = minOf(w, h) * 0.075f
            val light = !isDarkUi()
            if (light) {
                pGlow.shader = RadialGradient(x, y, r * 3.2f, 0x66FFE9BE, 0x00FFE9BE, Shader.TileMode.CLAMP)
                canvas.drawCircle(x, y, r * 3.2f, pGlow)
            }
            pBody.shader = null
            pBody.color = 0xFFFFF3D6.toInt()
            // In dark mode the body is drawn faint and without glow; alpha is restored to 255
            // afterwards because the same Paint is reused for the moon.
            pBody.alpha = if (light) 255 else 70
            canvas.drawCircle(x, y, r, pBody)
            pBody.alpha = 255
        }

        if (night || pos > 1f) {
            // Stars fade in after dusk and out before dawn.
            val fade = when {
                // Stars fade in over the hour after sunset and, in the next branch, fade out as
                // pre-dawn pos approaches 0.
                pos > 1f && pos <= 1f + dawnSpan -> (pos - 1f) / dawnSpan
                night && pos < 0f -> (-pos / dawnSpan).coerceIn(0f, 1f)
                else -> 1f
            }
            pStar.color = 0xFFFFFFFF.toInt()
            for (s in stars) {
                // At full fade the alpha runs from 45 to 90, depending on each star's phase.
                pStar.alpha = (90 * fade * (0.5f + 0.5f * s.phase)).toInt()
                canvas.drawCircle(s.x * w, s.y * h, s.r, pStar)
            }
            // Moon crosses its own arc over the night; a crescent carve
            // in the sky color at its height reads as a phase without
            // any asset.
            val afterSet = if (times == null) ((clockMin - 1080 + 1440) % 1440) * 60_000L
                           else if (now > maghrib) (now - maghrib) else (now + 86_400_000 - maghrib)
            // The moon crosses its arc over the night's length; for a 12-hour night, 3 hours after
            // maghrib gives mFrac 0.25.
            val mFrac = (afterSet.toFloat() / (86_400_000f - day)).coerceIn(0f, 1f)
            val (mx, my) = arcPoint(mFrac, 0.8f, 0.55f)
            val mr = minOf(w, h) * 0.055f
            if (!isDarkUi()) {
                pGlow.shader = RadialGradient(mx, my, mr * 3f, 0x55F2D18B, 0x00F2D18B, Shader.TileMode.CLAMP)
                canvas.drawCircle(mx, my, mr * 3f, pGlow)
            }
            pBody.shader = null
            pBody.color = MOON
            pBody.alpha = if (isDarkUi()) 80 else 255
            canvas.drawCircle(mx, my, mr, pBody)
            pBody.alpha = 255
            // The carve takes the gradient color at the moon's height, so the covered part blends
            // into the sky.
            pCut.color = mix(top, bottom, my / h)
            canvas.drawCircle(mx + mr * 0.45f, my - mr * 0.28f, mr * 0.86f, pCut)
        }

        // Drawn last so the veil covers the sky, sun, moon and stars alike.
        if (isDarkUi()) canvas.drawColor(0xB8081420.toInt()) // veil so content stays legible in dark mode
    }

    private fun isDarkUi(): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private data class Star(val x: Float, val y: Float, val r: Float, val phase: Float)

    /**
     * Host alpha and color filters are ignored; the sky is always drawn as-is.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    /**
     * Reported opaque because every gradient color has full alpha and the sky rect fills the
     * bounds.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    companion object {
        /**
         * Layer the day-sky OVER [root]'s existing background. Does
         * nothing when the feature is hidden remotely or switched off
         * in preferences.
         */
        fun applyOver(root: View?) {
            // Any exception inside is dropped by runCatching, which leaves the existing background
            // in place.
            if (root == null) return
            runCatching {
                val ctx = root.context
                // These early returns leave the existing background untouched; the preference is
                // on unless daysky_off is set true.
                if (RemoteFlags.isHidden("daysky")) return
                if (ctx.getSharedPreferences("elmetia", Context.MODE_PRIVATE)
                        .getBoolean("daysky_off", false)) return
                val d = DaySkyDrawable(ctx)
                // Placing the sky last in the layer array draws it over the prior background. No
                // bounds are set here, so the layer takes its size from the LayerDrawable's
                // bounds.
                root.background = LayerDrawable(root.background?.let { arrayOf<Drawable>(it, d) } ?: arrayOf<Drawable>(d))
            }
        }

        /**
         * Layer the day-sky BEHIND [root]'s existing background, sized to
         * the root and kept in step with its layout changes.
         */
        fun applyTo(root: View?) {
            if (root == null) return
            runCatching {
                val ctx = root.context
                // Remote kill switch.
                if (RemoteFlags.isHidden("daysky")) return
                if (ctx.getSharedPreferences("elmetia", Context.MODE_PRIVATE)
                        .getBoolean("daysky_off", false)) return
                val d = DaySkyDrawable(ctx)
                // The size is set from the current layout, which may be zero before the first
                // layout pass; the listener below corrects it.
                d.setBounds(0, 0, root.width, root.height)
                val prior = root.background
                // Placing the sky first in the layer array draws it beneath the prior background.
                root.background = LayerDrawable(prior?.let { arrayOf<Drawable>(d, it) } ?: arrayOf<Drawable>(d))
                root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                    d.setBounds(0, 0, v.width, v.height)
                }
            }
        }
    }
}
