/*
 * Passes the captured density and the given value to ProfileActivity.onCreateDp.
 */
package com.elmetia.app.ui

/** محوّل dp بالكثافة [d] */
internal class ProfileDp(private val d: Float) : (Float) -> Int {
        override fun invoke(v: Float): Int = ProfileActivity.onCreateDp(d, v)
    }
