/*
 * Styles glass-button labels. apply sets the typeface, a minimum size and the colour once, then
 * registers a layout listener that reruns paint after every layout to keep the flat colour and the
 * cleared shader and shadow. The typeface is loaded once and cached in the object.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.elmetia.app.R

/**
 * Shared label style for glass buttons: Almarai Bold, no letter spacing or caps,
 * a flat near-white fill with no shader or shadow. Views tagged "plain_text"
 * only have shader and shadow cleared.
 */
object GlassText {
    private var cairoBlack: Typeface? = null

    fun blackTypeface(context: Context): Typeface? {
        // Only a successful load is cached; a null or failed load is retried on the next call.
        cairoBlack?.let { return it }
        val face = try {
            ResourcesCompat.getFont(context, R.font.almarai_bold)
        } catch (_: Throwable) {
            null
        }
        if (face != null) cairoBlack = face
        return face
    }

    fun apply(tv: TextView) = runCatching {
        tv.letterSpacing = 0f
        tv.isAllCaps = false
        val context = tv.context

        blackTypeface(context)?.let { tv.typeface = it }

        tv.setTextColor(-1)
        // Labels smaller than 12sp are bumped to 16sp.
        val minSize = tv.resources.displayMetrics.scaledDensity * 12f
        // The minimum is compared in pixels: with scaledDensity 2, any size under 24px is raised.
        if (tv.textSize < minSize) {
            tv.setTextSize(2, 16f)
        }
        paint(tv)
        try {
            tv.requestLayout()
        } catch (_: Throwable) {}
        // Re-apply the colour style after every layout.
        tv.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            (v as? TextView)?.let { paint(it) }
        }
    }

    private fun paint(tv: TextView) = runCatching {
        // Tagged views keep the colour set in apply and only have their shader and shadow cleared.
        if (tv.tag == "plain_text") {
            tv.paint.shader = null
            tv.setShadowLayer(0f, 0f, 0f, 0)
            return@runCatching
        }
        if (tv.textSize <= 0f) return@runCatching
        tv.paint.shader = null
        tv.setTextColor(-720902)   // near-white
        tv.setShadowLayer(0f, 0f, 0f, 0)
        tv.paint.isFakeBoldText = false
        tv.invalidate()
    }
}
