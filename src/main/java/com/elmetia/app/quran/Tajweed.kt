/*
 * Turns verse markup into a CharSequence with one foreground colour span per text run. In the
 * markup, runs are wrapped in <t class=...> and <e> tags, and each class is looked up in the
 * colors table. render walks the string once and keeps the colour from the latest opening tag in
 * current. It applies that colour to every following text run until a closing tag clears it. plain
 * builds an uncoloured string that ends with the verse-end sign and the formatted number.
 */
package com.elmetia.app.quran

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

/**
 * تلوين أحكام التجويد من ترميز <t class="..."> لكل حرف.
 */
object Tajweed {
    /**
     * Classes missing from this table fall back to baseColor in render.
     */
    private val colors = mapOf(
        "ham_wasl" to 0xFF9E9E9E.toInt(),
        "slnt" to 0xFF9E9E9E.toInt(),
        "laam_shamsiyah" to 0xFF9E9E9E.toInt(),
        "madda_normal" to 0xFF537FFF.toInt(),
        "madda_permissible" to 0xFF4050FF.toInt(),
        "madda_necessary" to 0xFF000EBC.toInt(),
        "madda_obligatory" to 0xFF2144C1.toInt(),
        "qalaqah" to 0xFFDD0008.toInt(),
        "ikhafa" to 0xFF9400A8.toInt(),
        "ikhafa_shafawi" to 0xFFD500B7.toInt(),
        "iqlab" to 0xFF26BFFD.toInt(),
        "idgham_ghunnah" to 0xFF169200.toInt(),
        "idgham_wo_ghunnah" to 0xFF169200.toInt(),
        "idgham_shafawi" to 0xFF58B800.toInt(),
        "idgham_mutajanisayn" to 0xFF7A7A7A.toInt(),
        "idgham_mutaqaribayn" to 0xFF7A7A7A.toInt(),
        "ghunnah" to 0xFFFF7E1E.toInt()
    )

    /**
     * @param baseColor لون الحروف بلا ترميز
     * @param tajweedOn false ⇒ نص عادي (لون baseColor فقط)
     */
    fun render(markup: String, baseColor: Int, tajweedOn: Boolean): CharSequence {
        val out = SpannableStringBuilder()
        var i = 0
        // null means no span is added and the text keeps the view's own colour. Tags do not nest,
        // so each opening tag simply replaces this value.
        var current: Int? = null
        while (i < markup.length) {
            val c = markup[i]
            if (c != '<') {
                // Everything up to the next '<', or up to the end, is taken as one slice, so a
                // single span covers the whole run.
                val next = markup.indexOf('<', i).let { if (it < 0) markup.length else it }
                val text = markup.substring(i, next)
                val start = out.length
                out.append(text)
                val color = current
                if (color != null) {
                    out.setSpan(ForegroundColorSpan(color), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                i = next
            } else {
                val close = markup.indexOf('>', i)
                // A '<' with no matching '>' is kept as literal text and ends the walk.
                if (close < 0) { out.append(markup.substring(i)); break }
                val tag = markup.substring(i + 1, close)
                when {
                    // Any other tag is dropped and leaves current unchanged.
                    tag == "/t" || tag == "/e" -> current = null
                    tag == "e" -> current = baseColor
                    tag.startsWith("t class=") -> {
                        // From <t class="ikhafa"> the tag string is t class="ikhafa", and cls
                        // becomes ikhafa.
                        val cls = tag.removePrefix("t class=\"").removeSuffix("\"")
                        // With tajweed off, marked runs still get a baseColor span, so they look
                        // the same as text inside <e>.
                        current = if (tajweedOn) colors[cls] ?: baseColor else baseColor
                    }
                }
                i = close + 1
            }
        }
        return out
    }

    /** العلامة الرمزية كما تظهر في المصحف المطبوع: ۝١٢ */
    fun plain(plainText: String, number: Int, arabicDigits: (Int) -> String): String =
        "$plainText ۝${arabicDigits(number)}"
}
