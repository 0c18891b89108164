/*
 * Passes the captured density and the given value to ProfileActivity.onCreateDp.
 */
package com.elmetia.app.ui

/** محوّل dp بالكثافة [d] */
internal class ProfileActivityOnCreate14_1(private val d: Float) : (Float) -> Int {
        override fun invoke(v: Float): Int = ProfileActivity.onCreateDp(d, v)
    }
