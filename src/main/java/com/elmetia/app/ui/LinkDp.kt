/*
 * Forwards the captured density d and the input value to ProfileActivity.onCreateDp.
 */
package com.elmetia.app.ui

/** محوّل dp بالكثافة [d] */
internal class LinkDp(private val d: Float) : (Float) -> Int {
        override fun invoke(v: Float): Int = ProfileActivity.onCreateDp(d, v)
    }
