/*
 * Writes recognised voice text into the Home search input, replacing what was there.
 */
package com.elmetia.app.ui

internal class HomeFragmentVoiceResult(private val fragment: HomeFragment) : Function1<String, Unit> {
    override fun invoke(t: String) { fragment.b.searchInput.setText(t) }
}
