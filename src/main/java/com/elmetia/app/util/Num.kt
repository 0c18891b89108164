/*
 * Formats numbers with Arabic-Indic digits and group separators, and gives a short form that adds
 * thousand or million suffix words.
 */
package com.elmetia.app.util

object Num {
    private val AR = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')
    private const val SEP = '٬'

    fun ar(v: Int): String = ar(v.toLong())

    fun ar(v: Long): String {
        val neg = v < 0
        val s = kotlin.math.abs(v).toString()
        val out = StringBuilder()
        s.forEachIndexed { i, c ->
            val revIdx = s.length - i
            // A separator goes before each digit that has a multiple of three digits left, so
            // 1234567 becomes ١٬٢٣٤٬٥٦٧.
            if (i > 0 && revIdx % 3 == 0) out.append(SEP)
            out.append(AR[c - '0'])
        }
        return (if (neg) "سالب " else "") + out
    }

    fun short(v: Long): String = when {
        v >= 1_000_000 -> trim(v / 1_000_000.0) + " مليون"
        v >= 100_000 -> trim(v / 1_000.0) + " ألف"
        else -> ar(v)
    }

    // One decimal digit, dropped when the fraction is below 0.05.
    private fun trim(d: Double): String {
        // For 1_250_000 the value is 1.25, so whole is 1, rest is 0.25 and the digit is 2, giving
        // ١٫٢ before the million word.
        val whole = d.toLong()
        val rest = d - whole
        if (rest < 0.05) return ar(whole)
        return ar(whole) + "٫" + AR[(rest * 10).toInt()]
    }
}
