/*
 * Picks a readable colour for the name on a card and normalises the name text. resolve tries a
 * swatch's light variant, then its dark variant, through passes. passes compares the candidate
 * with five blends of the theme gradient from samples, using the luminance-based contrast ratio.
 * If both variants pass, light always wins. clean is separate from the colour path.
 */
package com.elmetia.app.card

/**
 * The selectable name-text colours. Each swatch has a light and a dark
 * variant; resolve() picks whichever meets MIN_CONTRAST against every sample
 * of the card's background gradient.
 */
object NameColors {
    data class Swatch(val key: String, val label: String, val light: Int, val dark: Int)

    const val MAX_LEN = 30
    /**
     * Contrast-ratio threshold. A candidate must reach it against every one of the five gradient
     * samples, not just on average.
     */
    const val MIN_CONTRAST = 4.5

    val swatches = listOf(
        Swatch("gold", "ذهبي", android.graphics.Color.rgb(240, 205, 110), android.graphics.Color.rgb(110, 80, 0)),
        Swatch("white", "أبيض", android.graphics.Color.rgb(255, 255, 255), android.graphics.Color.rgb(20, 20, 20)),
        Swatch("mint", "أخضر فاتح", android.graphics.Color.rgb(170, 235, 190), android.graphics.Color.rgb(10, 80, 45)),
        Swatch("sky", "أزرق فاتح", android.graphics.Color.rgb(170, 215, 255), android.graphics.Color.rgb(10, 60, 120)),
        Swatch("rose", "وردي", android.graphics.Color.rgb(255, 190, 205), android.graphics.Color.rgb(130, 20, 50)),
        Swatch("peach", "برتقالي فاتح", android.graphics.Color.rgb(255, 205, 150), android.graphics.Color.rgb(125, 55, 0))
    )

    /** Collapse whitespace, cap to 30 chars. */
    fun clean(raw: String): String = raw
        .replace(Regex("[\\r\\n\\t]+"), " ")
        .trim()
        .replace(Regex(" +"), " ")
        .take(MAX_LEN)
        .trim()

    private fun channelLuminance(c: Int): Double {
        val v = c / 255.0
        // Linearises one 0–255 sRGB channel: small values scale linearly, and larger ones go
        // through the 2.4 power curve. For example, 255 gives 1.0 and 0 gives 0.
        return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
    }

    private fun Int.luminance(): Double = 0.2126 * channelLuminance(android.graphics.Color.red(this)) +
        0.7152 * channelLuminance(android.graphics.Color.green(this)) +
        0.0722 * channelLuminance(android.graphics.Color.blue(this))

    fun contrast(a: Int, b: Int): Double {
        val la = a.luminance()
        val lb = b.luminance()
        // The added 0.05 keeps the ratio finite for pure black, and putting the larger luminance
        // on top keeps the result at 1 or more. White against black gives (1 + 0.05) / (0 + 0.05)
        // = 21.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /**
     * toInt truncates each channel, so blending black to white at t = 0.5 gives 127, not 128. Any
     * alpha is dropped.
     */
    private fun blend(a: Int, b: Int, t: Float): Int = android.graphics.Color.rgb(
        (android.graphics.Color.red(a) + (android.graphics.Color.red(b) - android.graphics.Color.red(a)) * t).toInt(),
        (android.graphics.Color.green(a) + (android.graphics.Color.green(b) - android.graphics.Color.green(a)) * t).toInt(),
        (android.graphics.Color.blue(a) + (android.graphics.Color.blue(b) - android.graphics.Color.blue(a)) * t).toInt()
    )

    /** The card's background gradient, sampled at five evenly spaced points. */
    fun samples(t: CardTheme): List<Int> =
        listOf(0f, 0.25f, 0.5f, 0.75f, 1f).map { blend(t.bgStart, t.bgEnd, it) }

    fun passes(color: Int, t: CardTheme): Boolean =
        samples(t).all { contrast(color, it) >= MIN_CONTRAST }

    /**
     * The chosen swatch's light variant if it reads on this card, else its
     * dark variant, else the theme's own text colour.
     */
    fun resolve(key: String, t: CardTheme): Int {
        // An unknown swatch key skips the contrast checks and returns the theme's text colour
        // untested.
        val swatch = swatches.firstOrNull { it.key == key } ?: return t.text
        return when {
            passes(swatch.light, t) -> swatch.light
            passes(swatch.dark, t) -> swatch.dark
            else -> t.text
        }
    }
}
