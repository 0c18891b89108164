/*
 * Styles four Home views as rounded panels whose look depends on whether the configuration's night
 * bit is set. The local panel helper gives each view padding, a new GradientDrawable background,
 * an elevation and outline clipping, and skips any view that is null.
 */
package com.elmetia.app.ui

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import com.elmetia.app.databinding.FragmentHomeBinding

object HomeLegibility {

    /** Gives the Home text rows a rounded panel to stand on: a translucent
     *  dark one at night, a near-white one with a thin stroke and a slight
     *  elevation by day. */
    fun apply(b: FragmentHomeBinding, res: Resources) {
        val d = res.displayMetrics.density
        // Only the UI_MODE_NIGHT_MASK bits are compared, so other uiMode flags do not affect which
        // style is chosen.
        val night = (res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

        fun panel(v: View?) {
            v ?: return
            val px = (12 * d).toInt()
            val py = (8 * d).toInt()
            v.setPadding(px, py, px, py)
            v.background = GradientDrawable().apply {
                cornerRadius = 16 * d
                if (night) {
                    setColor(0x66000000)                                 // night: translucent dark panel
                } else {
                    setColor(0xF7FFFFFF.toInt())                         // day: near-white panel
                    setStroke((1 * d).toInt(), 0x1F000000.toInt())
                }
            }
            // Elevation is zero at night and 2 dp by day. Clipping to the background outline keeps
            // content inside the 16 dp corners.
            v.elevation = if (night) 0f else 2 * d
            v.clipToOutline = true
            v.outlineProvider = ViewOutlineProvider.BACKGROUND
        }

        // The panel goes on the title's parent, not on the title itself. If that parent is not a
        // View, the cast gives null and the panel is skipped.
        panel(b.topTodayTitle.parent as? View)
        panel(b.onlineLine)
        panel(b.sectionSections)
        panel(b.sectionCardsTitle)
    }
}
