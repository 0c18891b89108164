/*
 * Custom button that styles itself once in init and then keeps its label sized to fit. The
 * constructor tints and flattens the glass background, fixes the minimum height, centres the text
 * and hands the label to GlassText. A layout listener then calls fitLabel after every layout,
 * searching downward from maxSp for a text size whose wrapped lines fit the padded content box.
 * onMeasure runs before each measure pass to turn non-positive heights into wrap_content and
 * balance the horizontal padding. Each step sits in try or runCatching, so a failure leaves the
 * MaterialButton defaults in place.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.elmetia.app.R
import com.google.android.material.button.MaterialButton
import kotlin.math.abs
import kotlin.math.max

/**
 * Frosted-glass button built on MaterialButton: glass background tinted from the
 * theme's `btnTint`, no elevation shadow, and a centred label of at most two
 * lines that shrinks until it fits.
 *
 * Setup and measuring are wrapped so a failure leaves the button in its default
 * style instead of crashing the app.
 */
class GlassButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle,
) : MaterialButton(context, attrs, defStyleAttr) {

    companion object {
        const val SPEC_HEIGHT_DP = 48f   // minimum button height
        const val SPEC_TEXT_SP = 16f     // default label size
    }

    // Set when the runtime forced a 0/expand height back to wrap_content.
    private var heightForced = false

    // Largest label size fitLabel() starts shrinking from.
    private var maxSp: Float = -1f


    private fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()

    init { try {
        // Glass tint from the theme, multiplied over the glass drawable.
        val tv = TypedValue()
        // Without a btnTint attribute in the theme, the glass drawable is left untinted.
        if (context.theme.resolveAttribute(R.attr.btnTint, tv, true)) {
            backgroundTintList = ColorStateList.valueOf(liftForMultiply(tv.data))
            backgroundTintMode = android.graphics.PorterDuff.Mode.MULTIPLY
        }
        setBackgroundResource(R.drawable.bg_btn_glass)
        // Flat: no press animation, raise or outline shadow.
        stateListAnimator = null
        translationZ = 0f; outlineProvider = null
        setDefaultFocusHighlightEnabled(false)   // no focus halo

        // 48dp minimum touch target; insets zeroed so Material's insets don't
        // add extra height.
        minHeight = dp(48f); minimumHeight = minHeight
        insetTop = 0; insetBottom = 0
        isAllCaps = false; letterSpacing = 0f
        gravity = Gravity.CENTER
        textAlignment = TEXT_ALIGNMENT_CENTER
        // Text: 16sp, capped at 2 lines.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        maxLines = 2; ellipsize = null
        // GlassText.apply runs after the 16sp size is set, so its 12sp floor is not hit here; it
        // also sets the typeface and colour.
        GlassText.apply(this)

        // Re-fit the label to the real rendered size after every layout.
        addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            (v as? TextView)?.let { fitLabel(it) } }
    } catch (_: Throwable) {} }

    override fun onMeasure(w: Int, h: Int) {
        // Force wrap_content on a 0/expand height, keep the content centred,
        // then let MaterialButton measure normally. Never let this crash a
        // measure pass.
        try {
            val lp = layoutParams
            // This changes the layout params in place, so a 0dp or match_parent height
            // (MATCH_PARENT is -1) becomes wrap_content for all later passes too.
            if (lp != null && lp.height <= 0) { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; heightForced = true }
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_CENTER
            // Equalize left/right padding so the label stays centred.
            val h2 = maxOf(paddingLeft, paddingRight)
            if (paddingLeft != h2 || paddingRight != h2)
                setPadding(h2, paddingTop, h2, paddingBottom)
        } catch (_: Throwable) {}
        // This call sits outside the try, so measuring always happens even if the adjustments
        // above fail.
        super.onMeasure(w, h)
    }

    /**
     * Lightens a dark tint before it is used with `MULTIPLY`, since multiplying
     * by a dark colour would make the button nearly black. White, fully
     * transparent and already light colours are returned unchanged.
     */
    private fun liftForMultiply(colour: Int): Int = runCatching {
        val alpha = Color.alpha(colour)
        if (colour == Color.WHITE || alpha == 0) return colour
        val r = Color.red(colour); val g = Color.green(colour); val b = Color.blue(colour)
        val lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
        if (lum >= 0.62) return colour          // already light enough to show
        val k = 0.38f                            // keep 38% of the colour, the rest white
        // Each channel keeps 38% of the colour and takes 62% from white. Black becomes
        // 158,158,158, and 200,100,50 (luma about 0.49) becomes 234,196,177. Color.rgb makes the
        // result opaque, dropping the original alpha.
        val nr = (r * k + 255 * (1 - k)).toInt().coerceIn(0, 255)
        val ng = (g * k + 255 * (1 - k)).toInt().coerceIn(0, 255)
        val nb = (b * k + 255 * (1 - k)).toInt().coerceIn(0, 255)
        Color.rgb(nr, ng, nb)
    }.getOrDefault(colour)

    // Shrinks the label in 0.5sp steps (down to 8sp) until its wrapped lines
    // fit the available width and height, then applies that size.
    private fun fitLabel(tv: TextView) = runCatching {
        val text = tv.text?.toString() ?: return@runCatching
        if (text.isEmpty()) return@runCatching
        val scaledDensity = tv.resources.displayMetrics.scaledDensity
        if (scaledDensity <= 0f) return@runCatching
        // maxSp starts unset at -1 and is filled with SPEC_TEXT_SP on the first fit, so the search
        // always begins at 16sp.
        if (maxSp < 0f) maxSp = GlassButton.SPEC_TEXT_SP
        val availableWidth = tv.width - tv.paddingStart - tv.paddingEnd
        val availableHeight = tv.height - tv.paddingTop - tv.paddingBottom
        // Before the first real layout the width or height is zero, so nothing is fitted yet.
        if (availableWidth <= 0 || availableHeight <= 0) return@runCatching
        // A copy of the view's paint is measured, so trial sizes never touch the displayed text.
        val paint = TextPaint(tv.paint)
        var targetSp = maxSp
        while (targetSp > 8f) {
            paint.textSize = targetSp * scaledDensity
            val fm = paint.fontMetrics
            val lineHeight = fm.descent - fm.ascent
            if (lineHeight <= 0f) break
            if (lineHeight <= availableHeight) {
                // The allowed line count comes from the available height, capped at the button's
                // maxLines of 2; for example, 100px of height with 45px lines allows 2 lines.
                val maxLines = max(1, minOf(if (tv.maxLines > 0) tv.maxLines else Int.MAX_VALUE, (availableHeight / lineHeight).toInt()))
                val staticLayout = StaticLayout(
                    text,
                    paint,
                    availableWidth,
                    Layout.Alignment.ALIGN_CENTER,
                    1f,
                    0f,
                    false,
                )
                // The loop stops at the first size whose layout fits; otherwise it steps down
                // 0.5sp. From 16sp it ends after at most 16 steps, and if nothing fits, 8sp is
                // used without a final check.
                if (staticLayout.lineCount <= maxLines) {
                    break
                }
            }
            targetSp -= 0.5f
        }
        tv.includeFontPadding = false
        // The size is applied only when it differs by more than 0.2sp. The relayout that
        // setTextSize causes then refits to the same size and stops, instead of resetting it on
        // every layout.
        if (abs(tv.textSize / scaledDensity - targetSp) > 0.2f) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, targetSp)
            tv.invalidate()
        }
    }
}
