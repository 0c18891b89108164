/*
 * Resolves text and accent colors from the context on every call, with nothing cached, and any
 * exception returns the fallback. soft takes the onSurface color and replaces its alpha byte, so
 * the default 179 out of 255 is about 70% opacity. accent reads no theme attribute and picks one
 * of two fixed colors based on the night-mode flag.
 */
package com.elmetia.app.ui

import android.content.Context
import com.google.android.material.color.MaterialColors

/**
 * Theme-derived ink colors, resolved from the Material attributes applied by the
 * current theme. Each getter takes a [fallback] so a missing attribute never crashes.
 */
object Ink {
    /** Default-text color - tracks the active theme. */
    fun onSurface(ctx: Context, fallback: Int = 0xFF1B3A2E.toInt()): Int = try {
        // Reads colorOnBackground, not colorOnSurface, even though the function is named
        // onSurface.
        MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnBackground, fallback)
    } catch (_: Throwable) { fallback }

    /** Softer ink (alpha ~70%) for secondary/muted text - derived off the main ink. */
    fun soft(ctx: Context, alpha: Int = 179, fallback: Int = 0xFF1B3A2E.toInt()): Int = try {
        (onSurface(ctx, fallback) and 0x00FFFFFF) or (alpha shl 24)
    } catch (_: Throwable) { fallback }

    /** Variant ink (secondary text color) from the theme. */
    fun onSurfaceVariant(ctx: Context, fallback: Int = 0xFF1B3A2E.toInt()): Int = try {
        MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnSurfaceVariant, fallback)
    } catch (_: Throwable) { fallback }

    /** Accent color, brightened when the device is in night mode. */
    fun accent(ctx: Context): Int = try {
        // Masking keeps only the night bits of uiMode, so both "not night" and "undefined" fall
        // through to the day color.
        val mode = ctx.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK
        if (mode == android.content.res.Configuration.UI_MODE_NIGHT_YES)
            0xFF6FD0A7.toInt() else 0xFF1B6B45.toInt()
    } catch (_: Throwable) { 0xFF1B6B45.toInt() }
}
