/*
 * Extension that pins a view's layout and text direction to right-to-left and swallows any
 * failure, so callers never see an exception.
 */
package com.elmetia.app.ui

import android.view.View

/**
 * Hard-force right-to-left for this view. This is an Arabic-only settings app, so every
 * toggle reads RTL — toggle on the RIGHT, label text to its LEFT. This drives BOTH the
 * layout direction and the text direction explicitly instead of relying on the device
 * locale or the theme.
 *
 * Layout direction is what positions views (toggle right, text left); text direction is what
 * makes the Arabic glyphs render correctly.
 */
fun View.forceRtl() {
    // Both settings share one try, so a failure on the layout direction also skips the text
    // direction.
    try {
        layoutDirection = android.util.LayoutDirection.RTL
        textDirection = View.TEXT_DIRECTION_RTL
    } catch (_: Throwable) {
        // ignored
    }
}

@JvmName("forceRtlOn")
fun forceRtl(view: View) = view.forceRtl()
