/*
 * Reorders Home views so that the profile pill's container comes right after the clock glow, and
 * the honour strip right after that container, all inside the strip's parent. It handles a first
 * run, when the container still sits in a nested row, and later runs, when it already sits in the
 * content.
 */
package com.elmetia.app.ui

import android.view.ViewGroup
import com.elmetia.app.databinding.FragmentHomeBinding

object HomeOrder {

    /** Re-seats the profile pill's container directly after the clock glow in
     *  the honour strip's parent, and places the honour strip directly
     *  beneath it. */
    fun apply(b: FragmentHomeBinding, d: Float) {
        // If any of the three parents is missing, the whole call does nothing.
        val content = b.honorStrip.parent as? ViewGroup ?: return
        val pill = b.profilePill.parent as? ViewGroup ?: return
        val row = pill.parent as? ViewGroup ?: return

        if (row == content) {
            // Already in the content: re-seat it after the glow and keep the
            // honour strip directly under it.
            val gi = content.indexOfChild(b.clockGlow)
            // If the glow is not in the content, nothing is moved.
            if (gi < 0) return
            content.removeView(pill)
            content.addView(pill, gi + 1)
            // The strip is removed before it is re-added, because adding a view that still has a
            // parent throws.
            content.removeView(b.honorStrip)
            content.addView(b.honorStrip, content.indexOfChild(pill) + 1)
            return
        }

        val gi = content.indexOfChild(b.clockGlow)
        if (gi < 0) return
        // Detach the pill from the row (keeps its child views + LayoutParams).
        row.removeView(pill)
        // Bottom padding under the pill.
        pill.setPadding(0, 0, 0, (8 * d).toInt())
        // Re-seat the profile pill directly after the glow.
        val posPill = gi + 1
        content.addView(pill, posPill)
        // Honour strip directly beneath the pill.
        content.removeView(b.honorStrip)
        // The pill's index is read again, because removing the strip shifts the pill down by one
        // when the strip stood before it.
        val posHonor = content.indexOfChild(pill) + 1
        content.addView(b.honorStrip, posHonor)
    }
}
