/*
 * The result is truncated, not rounded: 3 dp at density 1.5 gives 4 px from 4.5.
 */
package com.elmetia.app.ui

/** محوّل dp إلى بكسل بكثافة الشاشة */
internal class MyPostsDp(private val activity: ProfileActivity) : (Float) -> Int {
        override fun invoke(f: Float): Int = (f * activity.resources.displayMetrics.density).toInt()
    }
