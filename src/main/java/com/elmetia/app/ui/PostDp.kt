/*
 * Delegates to ProfileActivity.onCreateDp with the stored density and the given value.
 */
package com.elmetia.app.ui

/** محوّل dp بالكثافة [d] */
internal class PostDp(private val d: Float) : (Float) -> Int {
        override fun invoke(v: Float): Int = ProfileActivity.onCreateDp(d, v)
    }
