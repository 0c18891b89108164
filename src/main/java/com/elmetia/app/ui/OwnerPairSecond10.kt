/*
 * Function object returning a string pair's second element as a CharSequence.
 */
package com.elmetia.app.ui

internal object OwnerPairSecond10 : (Pair<String, String>) -> CharSequence {
    override fun invoke(p: Pair<String, String>): CharSequence = p.second
}
