/*
 * Gives a post card the chat-bubble look: a BubbleDrawable background in the light or dark colour
 * set, with padding that keeps the text off the bubble's tail.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.res.Configuration
import android.view.View

object Bubble {

    fun apply(v: View, dark: Boolean) {
        val d = v.resources.displayMetrics.density
        v.background = BubbleDrawable(dark, d)
        // The tail takes 13dp on the right and 9dp at the bottom.
        v.setPadding((14 * d).toInt(), (10 * d).toInt(), (27 * d).toInt(), (19 * d).toInt())
    }

    /** الوضع الليلي للواجهة. */
    fun isDark(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
