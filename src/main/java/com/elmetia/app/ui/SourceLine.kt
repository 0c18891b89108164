/*
 * Puts a cleaned source string into a TextView laid out right-to-left in the Cairo font and tags
 * the view "keep_font". clean() removes directional marks, embeddings, overrides, isolates and the
 * byte-order mark, then trims; a null input becomes empty. If any styling step throws, only the
 * cleaned text is set.
 */
package com.elmetia.app.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.elmetia.app.R

/**
 * Shows a "source" string with bidi control characters stripped, laid out
 * right-to-left in the Cairo font. The view is tagged "keep_font" so its font
 * is kept.
 */
object SourceLine {
    private val CONTROLS = Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]")
    fun clean(text: String?): String = CONTROLS.replace(text ?: "", "").trim()
    fun apply(tv: TextView, text: String?) {
        try {
            tv.tag = "keep_font"
            tv.text = clean(text)
            tv.textDirection = View.TEXT_DIRECTION_RTL
            tv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            ResourcesCompat.getFont(tv.context, R.font.cairo)?.let { tv.typeface = it }
        } catch (_: Throwable) {
            try { tv.text = clean(text) } catch (_: Throwable) {}
        }
    }
}
