/*
 * Re-skins MaterialCardViews by replacing the background of each card's first child with a
 * LayerDrawable: an optional tint fill under a white top-to-bottom sheen. applyHome walks the
 * whole view tree, wraps the brand banner image, and works out each card's corner radius in dp
 * before calling apply, which converts it back to pixels for the drawables. All work runs inside
 * try or runCatching, so a card that fails keeps whatever state it had reached.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.elmetia.app.R
import com.google.android.material.card.MaterialCardView

/**
 * Shared glass treatment for ordinary MaterialCardViews: no blur, just a cheap
 * top-lit sheen layered into the card's content background via a [LayerDrawable].
 */
object GlassCards {

    /** Cheap top-lit sheen (white, alpha only) with the given corner radius. */
    fun sheen(context: Context, cornerDp: Float): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x2BFFFFFF, 0x0AFFFFFF, 0x00FFFFFF)).apply {
            // The radius is given in dp and converted to pixels; for example, 18dp at density 3
            // gives 54px.
            cornerRadius = cornerDp * context.resources.displayMetrics.density
        }

    /** Re-skins one [card] in place without touching its size or margins.
     *
     *  With [tint], the content background becomes a rounded fill of that colour
     *  (alpha 232) under the sheen. Without it, a fully opaque card background is
     *  made slightly translucent (alpha 220) and the content's own background is
     *  kept under the sheen. */
    fun apply(card: MaterialCardView, cornerDp: Float = 18f, tint: Int? = null) {
        runCatching {
            val ctx = card.context
            card.strokeWidth = 0
            card.cardElevation = 4f * ctx.resources.displayMetrics.density
            val inner = card.getChildAt(0)
            val tintFill: Drawable? = if (tint != null) {
                GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(tint, tint)).apply {
                    cornerRadius = cornerDp * ctx.resources.displayMetrics.density
                    // setColor replaces the two-colour gradient with a single solid colour, so the
                    // fill is the tint at alpha 232 whatever the tint's own alpha was.
                    setColor(Color.argb(232, Color.red(tint), Color.green(tint), Color.blue(tint)))
                }
            } else {
                val bg = card.cardBackgroundColor.defaultColor
                if (Color.alpha(bg) == 255)
                    card.setCardBackgroundColor(
                        Color.argb(220, Color.red(bg), Color.green(bg), Color.blue(bg)))
                // Without a tint, the child's current background becomes the bottom layer under
                // the sheen.
                inner?.background
            }
            // If the first child is missing or not a ViewGroup, only the stroke, elevation and
            // card colour change.
            if (inner is ViewGroup) {
                val layers = mutableListOf<Drawable>()
                if (tintFill != null) layers.add(tintFill)
                layers.add(sheen(ctx, cornerDp))             // faint top-lit sheen
                inner.background = LayerDrawable(layers.toTypedArray())
            }
        }
    }

    /**
     * Glass look for the Home screen: wraps the brand banner's image in a
     * [BannerFadeDrawable] and applies [apply] to every MaterialCardView under
     * [root] whose id is not in [skipIds].
     */
    fun applyHome(root: View, skipIds: Set<Int> = emptySet()) {
        try {
            val banner = root.findViewById<ImageView>(R.id.brand_banner)
            if (banner != null) {
                banner.setImageDrawable(BannerFadeDrawable.wrap(banner.drawable))
            }
        } catch (_: Throwable) {}
        walk(root) { v ->
            if (v is MaterialCardView) {
                // return@walk skips only this card; walk still descends into its children, so
                // cards nested inside a skipped card are still styled.
                if (v.id in skipIds) return@walk
                if (v.layoutParams is ViewGroup.MarginLayoutParams) {
                    // Card margins are left untouched.
                }
                // cornerDp from the card's own radius.
                val r = if (v.radius > 0f)
                    // The radius is converted from pixels back to dp because apply multiplies by
                    // density again; a 54px radius at density 3 gives 18dp.
                    v.radius / v.resources.displayMetrics.density else 18f
                apply(v, r)
            }
        }
    }

    private fun walk(v: View, f: (View) -> Unit) {
        f(v)
        // Pre-order, depth-first visit of every view, the root included.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
    }
}
