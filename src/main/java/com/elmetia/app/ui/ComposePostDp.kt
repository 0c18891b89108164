/*
 * Converts dp to pixels using the activity's density, truncating the result: 8 dp at density 2.75
 * gives 22.
 */
package com.elmetia.app.ui

internal class ComposePostDp(private val activity: ProfileActivity) : (Float) -> Int {
        override fun invoke(f: Float): Int = (f * activity.resources.displayMetrics.density).toInt()
    }
