/*
 * Starts voice input from the fragment and routes the recognised text to HomeFragmentVoiceResult.
 */
package com.elmetia.app.ui

internal class HomeFragmentVoiceTap(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.startVoice(fragment.requireContext(), HomeFragmentVoiceResult(fragment))
    }
}
