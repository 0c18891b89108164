/*
 * Gives a MaterialCardView a soft gradient backdrop on its first child: the card's own colour
 * washing toward a hint of the theme's primary colour, under GlassCards' top-lit sheen. A sibling
 * of GlassCards and CategoryStyle; a card whose first child is not a ViewGroup is left as it is.
 */
package com.elmetia.app.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors

object GradientCards {

    fun applyTexture(card: MaterialCardView, cornerDp: Float) {
        runCatching {
            val ctx = card.context
            val inner = card.getChildAt(0) as? ViewGroup ?: return
            val base = card.cardBackgroundColor.defaultColor
            val primary = MaterialColors.getColor(card, androidx.appcompat.R.attr.colorPrimary)
            val wash = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(base, ColorUtils.blendARGB(base, primary, 0.14f))).apply {
                cornerRadius = cornerDp * ctx.resources.displayMetrics.density
            }
            inner.background = LayerDrawable(arrayOf<Drawable>(wash, GlassCards.sheen(ctx, cornerDp)))
        }
    }
}
