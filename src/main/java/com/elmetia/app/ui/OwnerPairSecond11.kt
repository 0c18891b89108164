/*
 * Selects the second string of a pair, typed as CharSequence.
 */
package com.elmetia.app.ui

internal object OwnerPairSecond11 : (Pair<String, String>) -> CharSequence {
    override fun invoke(p: Pair<String, String>): CharSequence = p.second
}
