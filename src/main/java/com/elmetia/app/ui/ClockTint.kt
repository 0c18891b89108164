/*
 * Derives clock colours from a view's background. sampleBackground renders the background into a
 * small bitmap and averages it, while darker, lighter and oneStepDarker shift a colour's HSV value
 * and saturation. contrast compares relative luminances, and isLight and cardColor are built on
 * it. cardColor keeps darkening until the digit colour is readable, or returns null.
 */
package com.elmetia.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View

object ClockTint {
    /**
     * Contrast ratios run from 1 for equal luminance to 21 for black on white.
     */
    private const val MIN_CONTRAST = 4.5

    // Averages the opaque pixels of the view's background drawn over the fallback colour.
    fun sampleBackground(root: View, fallback: Int = 0xFFF6F3EA.toInt()): Int? = try {
        val size = 16
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // This fill shows through a translucent or missing background, so those pixels still count
        // instead of staying transparent.
        canvas.drawColor(fallback)
        root.background?.let {
            val old = it.copyBounds()
            it.bounds = Rect(0, 0, size, size)
            try { it.draw(canvas) } finally { it.bounds = old }
        }
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        for (y in 0 until size) for (x in 0 until size) {
            val p = bmp.getPixel(x, y)
            // Only pixels with alpha of at least 200 count.
            if (Color.alpha(p) >= 200) { r += Color.red(p); g += Color.green(p); b += Color.blue(p); n++ }
        }
        bmp.recycle()
        if (n == 0) null else Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    } catch (e: Throwable) { null }

    fun darker(base: Int, factor: Float = 0.45f): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(base, hsv)
        // Value is clamped to 0.05 to 0.30. For example, a value of 0.9 times 0.45 gives 0.405,
        // which is cut to 0.30.
        hsv[2] = (hsv[2] * factor).coerceIn(0.05f, 0.30f)
        hsv[1] = (hsv[1] * 0.90f).coerceIn(0.10f, 0.65f)
        return Color.HSVToColor(hsv)
    }

    fun lighter(base: Int, value: Float = 0.97f): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(base, hsv)
        hsv[2] = value
        hsv[1] = (hsv[1] * 0.55f).coerceIn(0f, 0.22f)
        return Color.HSVToColor(hsv)
    }

    fun oneStepDarker(base: Int, delta: Float = 0.055f): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(base, hsv)
        hsv[2] = (hsv[2] - delta).coerceIn(0.05f, 0.99f)
        return Color.HSVToColor(hsv)
    }

    /**
     * White scores 21 against black, and mid grey scores about 5.3, so both count as light.
     */
    fun isLight(colour: Int): Boolean = contrast(colour, Color.BLACK) >= 3.0

    // Relative luminance of an sRGB colour.
    private fun lum(c: Int): Double {
        fun ch(v: Int): Double {
            val s = v / 255.0
            return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * ch(Color.red(c)) + 0.7152 * ch(Color.green(c)) + 0.0722 * ch(Color.blue(c))
    }

    fun contrast(a: Int, b: Int): Double {
        val la = lum(a); val lb = lum(b)
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    // Darkens the background step by step until the digit colour reaches the minimum contrast.
    fun cardColor(background: Int?, digit: Int): Int? {
        val bg = background ?: return null
        var factor = 0.45f
        var card = darker(bg, factor)
        var guard = 0
        // Once the value reaches its 0.05 floor, further factors give the same colour, so the loop
        // is capped at 12 retries.
        while (contrast(card, digit) < MIN_CONTRAST && guard < 12) {
            factor *= 0.75f
            card = darker(bg, factor); guard++
        }
        return if (contrast(card, digit) < MIN_CONTRAST) null else card
    }
}
